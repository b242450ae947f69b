// Replacement for the business calendar library: lists the calendars of a folder.
package com.webmethods.sc.calendar;

import java.util.List;

public interface ICalendarManager {
	List<ICalendar> listCalendars(String folder);
}
