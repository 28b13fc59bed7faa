/*
 * Checks the configuration singleton against the shipped settings. The ConceptName slot maps to
 * field Concept of table TCM, and the concept class lists three slots.
 */
package cn.edu.pelderex.ccnt.tcmls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.edu.pelderex.ccnt.tcmls.Model.ClsConfig;
import cn.edu.pelderex.ccnt.tcmls.Model.Slot;

import java.util.Map;

import org.junit.Test;

public class ConfigureTest {

	@Test
	public void readsTheShippedSlotsAndClasses() {
		Configure conf = Configure.getInstance();
		Map slots = conf.getSlotsMap();
		Slot name = (Slot) slots.get("ConceptName");
		assertEquals("TCM", name.getTable());
		assertEquals("Concept", name.getField());

		Map clses = conf.getClsesMap();
		ClsConfig concept = (ClsConfig) clses.get("concept");
		assertEquals("TCM", concept.getTable());
		assertTrue(concept.isIndexed());
		assertEquals("ConceptName", concept.getShowSlot());
		assertEquals(3, concept.getSlotList().size());
		// assertSame shows the class config holds the very Slot object found in the slots map.
		assertSame(name, concept.getSlotList().get(0));
		assertFalse(((ClsConfig) clses.get("alias")).isIndexed());
	}
}
