package cn.edu.pelderex.ccnt.tcmls.Factory;

import cn.edu.pelderex.ccnt.tcmls.Model.Instance;

import java.sql.SQLException;

/**
 * Provide various types of instance, using a factory method pattern
 */
public class InstanceFactory {
	
	/**
	 * Returns an instance object depends on the value of the {@code type}
	 * 
	 * @param id
	 * 		the id of the object in database
	 * @param type
	 * 		the type of the returned instance object
	 * 
	 * @return the instance object, or null for an unknown type
	 * @throws SQLException
	 */
	public Instance createInstance(int id, String type) throws SQLException{
		Instance instance = null;
		if(type.equals("concept"))
			instance = new ConceptInstance(id);
		else if(type.equals("def"))
			instance = new DefinitionInstance(id);
		else if(type.equals("exp"))
			instance = new ExplanationInstance(id);
		else if(type.equals("book"))
			instance = new BookInstance(id);
		else if(type.equals("rela"))
			instance = new SmtRelaInstance(id);				
		else if(type.equals("type"))
			instance = new SmtTypeInstance(id);		
		else if(type.equals("alias"))
			instance = new AliasInstance(id);
		else if(type.equals("cepts"))
			instance = new RelationInstance(id);
		return instance;
	}
	

}
