// Replacement for the business calendar library: a calendar known by its alias.
package com.webmethods.sc.calendar;

public interface ICalendar {
	String getAlias();
}
