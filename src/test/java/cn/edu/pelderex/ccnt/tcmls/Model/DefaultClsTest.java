/*
 * Checks the class tree in the database. Classes are made under a parent given by id or by index,
 * then read back through a knowledge base. They are renamed, reindexed and moved, and their
 * concept instances are counted directly and over their subtree.
 */
package cn.edu.pelderex.ccnt.tcmls.Model;

import static cn.edu.pelderex.ccnt.tcmls.TestData.concept;
import static cn.edu.pelderex.ccnt.tcmls.TestData.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class DefaultClsTest {
	private final KnowledgeBase kb = new DefaultKnowledgeBase();

	@Test
	public void buildsTheTreeBySuperIdAndBySuperIndex() throws Exception {
		int rootId = root("J2root");
		// b gets its index before sub is created, because sub names its parent by that index.
		Cls b = new DefaultCls("J2b", rootId);
		b.setIndex("J2.1C");
		Cls a = new DefaultCls("J2a", rootId);
		Cls sub = new DefaultCls("J2sub", "J2.1C");

		// getRootClses entries are lists of the id as a string, the name and false.
		assertTrue(kb.getRootClses().contains(Arrays.asList(rootId + "", "J2root", false)));
		Cls root = kb.getCls(rootId);
		assertTrue(root.isRoot());
		assertEquals(2, root.getDirectSubclassCount());
		// a comes before b in the list though b was created first.
		assertEquals(Arrays.asList(Arrays.asList(a.getId(), "J2a", false), Arrays.asList(b.getId(), "J2b", false)),
				root.getDirectSubclasses(false));
		assertEquals(b.getId(), kb.getCls(sub.getId()).getSupcls().getId());
		// getCls also takes an index string and finds the class that carries it.
		assertEquals("J2b", kb.getCls("J2.1C").getName());

		// a new class knows its place; a name the database refuses throws
		assertEquals("J2root", new RootCls("J2root").getName());
		// The sub object made from an index already reports b as its parent without being reread.
		assertEquals(b.getId(), sub.getSupcls().getId());
		assertThrows(SQLException.class, () -> new RootCls("x".repeat(256)));
		assertThrows(SQLException.class, () -> new DefaultCls("x".repeat(256), rootId));
	}

	@Test
	public void renamesReindexesAndMovesAClass() throws Exception {
		int rootId = root("J3root");
		Cls from = new DefaultCls("J3from", rootId);
		Cls to = new DefaultCls("J3to", rootId);
		Cls cls = new DefaultCls("J3cls", from.getId());

		cls.setName("J3renamed");
		cls.setIndex("J3.7C");
		cls.changeSuperCls(to);

		// The class is found by its new index with the new name and parent, and from is left with
		// no direct subclass.
		Cls read = kb.getCls("J3.7C");
		assertEquals(cls.getId(), read.getId());
		assertEquals("J3renamed", read.getName());
		assertEquals("J3to", read.getSupcls().getName());
		assertEquals(0, from.getDirectSubclassCount());
	}

	@Test
	public void listsAndCountsInstancesDirectAndInTheSubtree() throws Exception {
		int rootId = root("J4root");
		Cls mid = new DefaultCls("J4mid", rootId);
		Cls leaf = new DefaultCls("J4leaf", mid.getId());
		// Only a concept with a Checker counts as checked, and J4b has none.
		int checked = concept(mid.getId(), "J4a", "<Checker>checker1</Checker>").getId();
		int unchecked = concept(mid.getId(), "J4b", "").getId();
		concept(leaf.getId(), "J4c", "<Checker>checker1</Checker>");
		concept(leaf.getId(), "J4d", "<Checker>checker1</Checker>");

		assertEquals("{" + checked + "=J4a, " + unchecked + "=J4b}", mid.getDirectInstance().toString());
		assertEquals("{" + unchecked + "=J4b}", mid.getDirectUncheckedInstance().toString());
		assertEquals(2, mid.getDirectInstanceCount());
		assertEquals(1, mid.getDirectCheckedInstanceCount());
		assertEquals(1, mid.getDirectUncheckedInstanceCount());

		Cls root = kb.getCls(rootId);
		// Root counts cover the whole subtree: four concepts, three with a checker, though the
		// root holds none directly.
		assertEquals(4, root.getInstanceCount());
		assertEquals(3, root.getCheckedInstanceCount());
		assertEquals(Arrays.asList(Arrays.asList(mid.getId(), "J4mid", false)), root.getDirectSubclasses(true));
		// With argument true, leaf, which has no subclass, is flagged true, while mid, which has
		// one, is flagged false.
		assertEquals(Arrays.asList(Arrays.asList(leaf.getId(), "J4leaf", true)), mid.getDirectSubclasses(true));
	}
}
