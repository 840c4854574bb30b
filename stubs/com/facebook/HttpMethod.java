// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
