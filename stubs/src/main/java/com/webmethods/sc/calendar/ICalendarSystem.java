// Replacement for the business calendar library: the calendar system.
package com.webmethods.sc.calendar;

public interface ICalendarSystem {
	ICalendarManager getCalendarManager();
}
