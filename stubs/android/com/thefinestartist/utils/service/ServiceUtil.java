// Stand-in for the FinestWebView utilities' ServiceUtil: system services from the context given to
// Base.initialize.
package com.thefinestartist.utils.service;

import com.thefinestartist.Base;

public class ServiceUtil {

    public static Object getSystemService(String name) {
        return Base.getContext().getSystemService(name);
    }
}
