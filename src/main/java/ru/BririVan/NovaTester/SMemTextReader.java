package ru.BririVan.NovaTester;

import java.io.File;

public class SMemTextReader {

	/**
	 * Reads the "name: value" lines of the battery's smem_text, eval_current being the
	 * discharge and batt_current the charge; null when nothing parsed.
	 */
	public static Long getValue ()
	{
		return BattAttrTextReader.getValue(new File("/sys/class/power_supply/battery/smem_text"), "eval_current", "batt_current");
	}
}
