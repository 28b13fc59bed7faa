/*
 * Manual check run from main: builds one class from a numeric id through DefaultCls, asserts it is
 * non-null, then logs its direct subclasses twice, once with the flag false and once with it true.
 */
package cn.edu.pelderex.ccnt.tcmls.test;

import cn.edu.pelderex.ccnt.tcmls.Model.Cls;
import cn.edu.pelderex.ccnt.tcmls.Model.DefaultCls;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.sql.SQLException;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class ClsTest extends TestCase {
    private static final Logger log = Logger.getLogger(ClsTest.class);

    public static void main(String [] args) throws SQLException, NotDefinedException
    {
        System.out.println("ID test:");
        Cls cls = new DefaultCls(66726);
        assertNotNull(cls);
        log.debug("no checked"+cls.getDirectSubclasses(false));
        log.debug("have checked"+cls.getDirectSubclasses(true));

    }
}
