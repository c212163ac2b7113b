// Stand-in for the host product's bean lookup: it serves the one Persistence of this JVM.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil {

    public static Object lookup(String beanName) throws Exception {
        if ("Persistence".equals(beanName)) {
            return Persistence.getInstance();
        }
        throw new IllegalArgumentException("No bean named " + beanName);
    }
}
