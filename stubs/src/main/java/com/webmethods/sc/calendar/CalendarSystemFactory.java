// Replacement for the business calendar library: the calendars of a folder are the comma-separated
// aliases of "calendar.<folder>" in server.properties; an unknown folder has no list (null).
package com.webmethods.sc.calendar;

import com.wm.app.b2b.server.Server;

import java.util.ArrayList;
import java.util.List;

public class CalendarSystemFactory {
	private static final ICalendarManager MANAGER = folder -> {
		String aliases = Server.config().getProperty("calendar." + folder);
		if (aliases == null) {
			return null;
		}
		List<ICalendar> calendars = new ArrayList<ICalendar>();
		for (String alias : aliases.split(",")) {
			if (!alias.trim().isEmpty()) {
				calendars.add(alias::trim);
			}
		}
		return calendars;
	};

	public static ICalendarSystem getCalendarSystem() {
		return () -> MANAGER;
	}
}
