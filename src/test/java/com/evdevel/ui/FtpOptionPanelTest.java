package com.evdevel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;

import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP page of the preferences saved on OK after a word was dropped into its retry field.
 */
class FtpOptionPanelTest
{
	@TempDir
	File dataFolder;

	@Test
	void wordDroppedIntoRetryFieldKeepsTheStoredRetryAndSavesTheOtherSettings() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		FtpOptionPanel page = new FtpOptionPanel();
		page.getContent();
		JTextField retry = (JTextField) field(page, "retryField");
		JTextField readTimeout = (JTextField) field(page, "readTimeoutField");
		// dropped text reaches the field without a key press, as a drop or middle-click paste does
		retry.selectAll();
		retry.getTransferHandler().importData(retry, new StringSelection("ten"));
		((JCheckBox) field(page, "passiveModeBox")).setSelected(true);
		readTimeout.setText("40");
		page.SaveSets();

		assertEquals(10, FtpOptionPanel.getRetry());
		assertTrue(FtpOptionPanel.isPassiveMode());
		assertEquals(40, FtpOptionPanel.getReadTimeout());
	}

	private static Object field(Object in, String name) throws Exception
	{
		Field f = FtpOptionPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(in);
	}
}
