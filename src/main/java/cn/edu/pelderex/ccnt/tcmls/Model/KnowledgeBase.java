/*
 * Declares the operations of a knowledge base built on Cls objects. These cover listing root
 * classes, finding and removing classes by id or index, and removing instances. They also cover
 * keyword searches that map ids to names, class path tracing, counting statistics, and lookups of
 * types, relations, books and users.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import cn.edu.pelderex.ccnt.tcmls.Util.Exception.NotDefinedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.jdom.Element;

public interface KnowledgeBase {
    /**
     * Returns a raw ArrayList, so callers cast the elements themselves; file I/O exceptions are
     * declared alongside SQLException.
     */
    ArrayList getRootClses() throws SQLException, FileNotFoundException, IOException;

    Cls getCls(int id) throws SQLException, NotDefinedException;

    Cls getCls(String index) throws SQLException, NotDefinedException;

    void removeCls(int id) throws SQLException;

    void removeCls(String index) throws SQLException;

    void removeInstance(int id) throws SQLException;

    Map<String, String> getAllSmtTypes() throws SQLException;

    Map<String, String> getAllSmtRelas() throws SQLException;

    Map<String, String> getAllBooks(boolean isTips) throws SQLException;

    Map<String, String> getAllUsers() throws SQLException;

    Map<Integer, String> insSrh(String keyword) throws SQLException;

    int getStatistic() throws SQLException;

    Map<Integer, String> clsSrh(String keyword, Cls start) throws SQLException;

    String clsTrack(int id, int start) throws SQLException, NotDefinedException, IOException;

    String clsTrack(int id) throws SQLException, NotDefinedException, IOException;

    Map<Integer, String> clsSrh(String keyword) throws SQLException;

    /**
     * This overload takes the starting class as an id, so it can also throw NotDefinedException,
     * unlike the Cls overload.
     */
    Map<Integer, String> clsSrh(String keyword, int id) throws SQLException, NotDefinedException;

    int getEdittedStatistic() throws SQLException;

    int getCheckedStatistic() throws SQLException;

    Map<Integer, String> getRelatedInstance(String ins) throws SQLException;

    ArrayList accountStatistic() throws SQLException;

    ArrayList affiliStatistic() throws SQLException;

    /**
     * Returns an org.jdom Element, which comes from a different XML library than the dom4j Element
     * used in ClsConfig.
     */
    Element deptStatistic() throws SQLException;

    boolean isClsExist(String clsname) throws SQLException;

    ArrayList<String> fuzzySearch(String keyword, int limit) throws SQLException;

    ArrayList<String> relatedKeyWordSearch(String keyword, int limit)
            throws SQLException;
}
