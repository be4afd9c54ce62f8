package org.quateria.dbmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelTest {

	@Test
	void aProductionLinePassesItsValuesThroughZoneAndStdObject() {
		Timestamp created = new Timestamp(1000), updated = new Timestamp(2000);
		HashMap<String, String> props = new HashMap<>();
		props.put("color", "red");
		MFG_ProductionLine line = new MFG_ProductionLine("id1", true, created, "ann", updated, "bob", "line 1", "v2",
				"main line", props, "LINE", "OPEN", "memo", "site1", "zone0", "thumb.png", "graphic1", List.of("L1"),
				List.of("z1", "z2"), List.of("t1"), "loc1", 1f, 2f, 3f, 4.5, true, "RUNNING", 10, 20, 30, 40, "begin", "end",
				"instructions.pdf");

		assertEquals(List.of("id1", "ann", "bob", "line 1", "v2", "main line", "LINE", "OPEN", "memo"), List.of(line.getId(),
				line.getCreatedBy(), line.getUpdatedBy(), line.getName(), line.getNoVersion(), line.getDescription(),
				line.getType(), line.getStatus(), line.getMemo()));
		assertTrue(line.isActive());
		assertEquals(List.of(created, updated), List.of(line.getCreated(), line.getUpdated()));
		assertEquals("red", line.getProperties().get("color"));
		assertEquals(List.of("site1", "zone0", "thumb.png", "graphic1", "loc1", "RUNNING"), List.of(line.getSiteId(),
				line.getParentZoneId(), line.getThumbnailUrl(), line.getGraphicId(), line.getLocationId(), line.getState()));
		assertEquals(List.of(List.of("L1"), List.of("z1", "z2"), List.of("t1")),
				List.of(line.getLevelList(), line.getZoneIds(), line.getThingsIds()));
		assertEquals(List.of(1f, 2f, 3f), List.of(line.getX(), line.getY(), line.getZ()));
		assertEquals(4.5, line.getDistance());
		assertTrue(line.isAlarmActive());
		assertEquals("MFG_ProductionLine [tackTime=10, constitutionTime=20, shippingWindowTime=30, cycleTime=40, "
				+ "beginPlugin=begin, endPlugin=end, InstructionFile=instructions.pdf]", line.toString());
	}
}
