/*
 * Manual run against the default knowledge base: logs its root classes, two clsTrack results for
 * one id, all books with the flag false, three statistics reports and an existence check for one
 * class name. SQL and I/O errors go to the logger, while NotDefinedException is printed to
 * standard error.
 */
package cn.edu.pelderex.ccnt.tcmls.test;

import cn.edu.pelderex.ccnt.tcmls.Model.DefaultKnowledgeBase;
import cn.edu.pelderex.ccnt.tcmls.Model.KnowledgeBase;
import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class KBTest extends TestCase {
	private static final Logger logger = Logger.getLogger(KBTest.class);

	public static void main(String[] args) {
		KnowledgeBase kb = new DefaultKnowledgeBase();
		try {
			// The guard skips the getRootClses call itself, not just the message, when debug
			// logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("main() - " + kb.getRootClses());
			}
			logger.info(kb.clsTrack(269));
			logger.info(kb.clsTrack(269,50));
			logger.info("result:"+kb.getAllBooks(false));
			logger.info(kb.accountStatistic());
			logger.info(kb.affiliStatistic());
			logger.info(kb.getStatistic());
			logger.info(kb.isClsExist("土"));
		} catch (FileNotFoundException e) {
			logger.error("main(String[])", e);
		} catch (IOException e) {
			logger.error("main(String[])", e);
		} catch (SQLException e) {
			logger.error("main(String[])", e);
		} catch (NotDefinedException e) {
			e.printStackTrace();
		}

	}
}
