// Stand-in for Naver login's OAuthLoginState.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_LOGIN,
    NEED_REFRESH_TOKEN,
    OK
}
