/*
 * Converts the HTML file named by the first argument into an .xls workbook and prints its path.
 */
import com.valrotra.htmlexporter.HtmlToExcelConverter;

import java.nio.file.Paths;

public class Example {

    public static void main(String[] args) throws Exception {
        System.out.println(HtmlToExcelConverter.get().generateExcel(Paths.get(args[0])));
    }
}
