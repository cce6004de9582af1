/*
 * Converts an HTML file into an XLSX file. The HTML is read as UTF-8 text and that string is
 * passed to ExcelExporter together with the target file. The one-argument conversion creates a
 * temporary output file and then delegates to the two-argument one. Callers reach the methods
 * through a lazily created shared instance.
 */
package com.valrotra.htmlexporter;

import com.valrotra.htmlexporter.writer.excel.ExcelExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ExcelUtil {

	private static ExcelUtil excelUtilObj = null;

	private ExcelUtil() {

	}

	public static ExcelUtil get() {

		if (excelUtilObj == null)
			excelUtilObj = new ExcelUtil();

		return excelUtilObj;

	}

	/**
	 * Generates XLSX document from HTML
	 * 
	 * @param inputHtmlPath - HTML file
	 * @param outPutPath    - XLSX file
	 * @throws IOException - io exception
	 */
	public void convertHtmlToExcel(Path inputHtmlPath, Path outPutPath) throws IOException {

		if (inputHtmlPath == null || outPutPath == null) {
			throw new NullPointerException("NULL Argument passed...");
		}

		ExcelExporter obj = new ExcelExporter();

		// Each line gets back the line break that readLine drops. If reading fails, the stack
		// trace is printed and whatever was read so far, possibly nothing, is still converted.
		StringBuilder contentBuilder = readHtmlFile(inputHtmlPath.toString());

		obj.exportHtml(contentBuilder.toString(), outPutPath.toFile());

	}

	/**
	 * Generates XLSX document from HTML
	 * 
	 * @param inputHtmlPath - HTML file
	 * @return absolute path of output XLSX
	 */
	public String convertHtmlToExcel(Path inputHtmlPath) throws IOException {

		if (inputHtmlPath == null) {
			throw new NullPointerException("NULL Argument passed...");
		}

		// createTempFile creates an empty file named output-…xlsx in the default temp directory,
		// and the exporter then writes into that file.
		Path outPutPath = Paths.get(File.createTempFile("output-", ".xlsx").getAbsolutePath());

		convertHtmlToExcel(inputHtmlPath, outPutPath);

		return outPutPath.toString();
	}

	private static StringBuilder readHtmlFile(String inputHtmlPath) {
		StringBuilder contentBuilder = new StringBuilder();

		// Use UTF-8 encoding
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(inputHtmlPath), "UTF-8"))) {
			
			String str;
			while ((str = in.readLine()) != null) {
				contentBuilder.append(str).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contentBuilder;
	}

}
