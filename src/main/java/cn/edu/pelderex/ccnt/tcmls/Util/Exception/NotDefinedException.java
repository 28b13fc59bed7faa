/*
 * A checked, serializable exception whose no-argument constructor writes an info-level message
 * through a class-wide log4j logger each time one is created.
 */
package cn.edu.pelderex.ccnt.tcmls.Util.Exception;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class NotDefinedException extends Exception implements Serializable  {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(NotDefinedException.class);

    public NotDefinedException(){
        log.info("无定义");
    }
}
