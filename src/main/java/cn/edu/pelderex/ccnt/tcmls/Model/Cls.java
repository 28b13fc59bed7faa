/*
 * Declares a named, indexed class in a hierarchy: its superclass and direct subclasses, moving it
 * under another superclass, and listing or counting its instances, split into checked and
 * unchecked ones. Most methods declare SQLException, so implementations may reach a database.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public interface Cls{
	
    ArrayList getDirectSubclasses(boolean toCheck) throws SQLException, NotDefinedException;

    Map<String, String> getDirectInstance() throws SQLException;

    int getDirectSubclassCount() throws SQLException;

    int getDirectInstanceCount() throws SQLException;
    
    int getDirectCheckedInstanceCount() throws SQLException;

    /**
     * Unlike the Direct counts, this count and the checked one also declare NotDefinedException,
     * as do the subclass and superclass lookups.
     */
    int getInstanceCount() throws SQLException, NotDefinedException;
    
    int getCheckedInstanceCount() throws SQLException, NotDefinedException;
    
    int getId();

    String getIndex();

    void setIndex(String index) throws SQLException;

    String getName();

    void setName(String name) throws SQLException;

    Cls getSupcls() throws SQLException, NotDefinedException;

    void changeSuperCls(Cls supercls) throws SQLException;

    boolean isRoot();
    
    public int getDirectUncheckedInstanceCount() throws SQLException;
    
    public Map<String, String> getDirectUncheckedInstance() throws SQLException;
}
