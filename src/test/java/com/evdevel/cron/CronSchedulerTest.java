/*
 * Checks how CronScheduler turns a schedule's options into crontab text by calling its builders
 * directly, so no crontab is read or written. setUp configures the application storage once for
 * the class, and newSchedule hands that storage to each schedule. Each test sets the frequency,
 * hour and minute, then compares the text that buildJobCommand or buildSchedulePrefix returns.
 */
package com.evdevel.cron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crontab line a scheduler template gets on a non-Windows system, built the way
 * CronScheduler.removeEntries adds it to the crontab (the crontab itself is not touched).
 */
class CronSchedulerTest
{
	@TempDir
	static File dataFolder;

	@BeforeAll
	static void setUp()
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
	}

	private CronScheduler newSchedule(String name)
	{
		return new CronScheduler(-1, 1, name, 0, AbstractApplication.GetApplicationStorage());
	}

	@Test
	void dailyScheduleRunsTheTemplateByName()
	{
		CronScheduler schedule = newSchedule("Night update");
		schedule.setSchedulerChoice(CronScheduler.SCHEDULER_DAILY);
		schedule.setDailyOption(CronScheduler.DAILY_EVERY_DAY);
		schedule.setHour(3);
		schedule.setMinute(15);

		String line = schedule.buildJobCommand();
		// Fields follow cron order (minute, hour, day of month, month, day of week), so 3:15 every
		// day reads "15 3 * * *", and a tab ends the prefix.
		assertTrue(line.startsWith("15 3 * * *\t"), line);
		assertTrue(line.contains("java -jar "), line);
		// The space in the template name is passed to -execute as a plus, so "Night update"
		// arrives as "Night+update".
		assertTrue(line.endsWith("awr.jar\" -execute \"Night+update\""), line);
	}

	@Test
	void frequencyOptionsBecomeCronFields()
	{
		CronScheduler schedule = newSchedule("Reports");
		schedule.setHour(8);
		schedule.setMinute(0);

		schedule.setSchedulerChoice(CronScheduler.SCHEDULER_DAILY);
		schedule.setDailyOption(CronScheduler.DAILY_WEEKDAYS);
		assertEquals("0 8 * * 1,2,3,4,5", schedule.buildSchedulePrefix());
		schedule.setDailyOption(CronScheduler.DAILY_EVERY_X_DAYS);
		schedule.setEveryXDays(3);
		assertEquals("0 8 */3 * *", schedule.buildSchedulePrefix());

		schedule.setSchedulerChoice(CronScheduler.SCHEDULER_WEEKLY);
		schedule.setDaysOfWeek("1,2,3");
		// The consecutive days 1, 2 and 3 collapse into the range 1-3, while the gapped 1 and 5
		// below stay a list.
		assertEquals("0 8 * * 1-3", schedule.buildSchedulePrefix());
		schedule.setDaysOfWeek("1,5");
		assertEquals("0 8 * * 1,5", schedule.buildSchedulePrefix());
		schedule.setDaysOfWeek("*");
		assertEquals("0 8 * * *", schedule.buildSchedulePrefix());

		schedule.setSchedulerChoice(CronScheduler.SCHEDULER_MONTHLY);
		schedule.setDayOfMonth(15);
		schedule.setMonthOfYear("12");
		assertEquals("0 8 15 12 *", schedule.buildSchedulePrefix());
		schedule.setMonthOfYear("1,4,7,10");
		assertEquals("0 8 15 1,4,7,10 *", schedule.buildSchedulePrefix());
		schedule.setMonthOfYear("*");
		assertEquals("0 8 15 * *", schedule.buildSchedulePrefix());
	}
}
