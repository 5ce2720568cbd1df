// Stand-in for the QQ sign-in SDK's com.tencent.connect.auth.QQAuth (not served by any registry); only declared by MeFragment, never called.
package com.tencent.connect.auth;

public class QQAuth {
}
