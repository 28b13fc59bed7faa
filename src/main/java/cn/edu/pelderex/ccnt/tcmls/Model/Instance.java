/*
 * Declares a stored instance with an id and a value map that can be exported as a JDOM Element.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.xml.sax.SAXException;

public interface Instance {
  /**
   * Declares SQL, XML parser and IO exceptions, so content may be parsed and saved.
   */
  public abstract void modify(String content)
    throws SQLException, ParserConfigurationException, SAXException, IOException;

  public abstract Element toXML();

  public abstract int getId();

  public abstract Map getValue();

  public abstract void setValue(Map<String, Object> value);
}
