// Stand-in for the QQ sign-in SDK's com.tencent.tauth.Tencent (not served by any registry); only declared by MeFragment, never called.
package com.tencent.tauth;

public class Tencent {
}
