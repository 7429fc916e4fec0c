/*
 * Exports one project's selection to two files in a folder under the app's external files
 * directory: a plain-text summary with one table per room, and a spreadsheet listing each product
 * and color once with counts and costs summed over all rooms. build walks rooms, then their
 * selected products, prices each line from the catalog product, writes it to the text table and
 * adds it into groupedProducts; only after that loop does createXLSContent turn the map into sheet
 * rows. TextTableWriter holds text in memory until writeToFile, while XLSWriter opens the workbook
 * at construction and tracks a current sheet and row.
 */
package pl.com.ralnonix.android.configapp.productconfig;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;

import pl.com.ralnonix.android.configapp.productconfig.dao.ProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.RoomDAO;
import pl.com.ralnonix.android.configapp.productconfig.dao.SelectedProductDAO;
import pl.com.ralnonix.android.configapp.productconfig.model.Product;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductColors;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductGroups;
import pl.com.ralnonix.android.configapp.productconfig.model.Project;
import pl.com.ralnonix.android.configapp.productconfig.model.Room;
import pl.com.ralnonix.android.configapp.productconfig.model.SelectedProduct;
import pl.norderix.android.BirdHouseUtils;

public class ProjectShareContentBuilder {

    private RoomDAO mRoomDAO;
    private SelectedProductDAO mSelectedProductDAO;
    private ProductDAO mProductDAO;
    private Context mContext;

    /**
     * This map collects the totals of one build call, keyed by "productId-colorId". Each build
     * starts it empty, so reusing one builder for a second export carries no earlier counts over.
     */
    HashMap<String, SelectedProduct> groupedProducts = new HashMap<>();

    public ProjectShareContentBuilder(Context mContext, RoomDAO mRoomDAO, SelectedProductDAO mSelectedProductDAO, ProductDAO mProductDAO) {
        this.mRoomDAO = mRoomDAO;
        this.mSelectedProductDAO = mSelectedProductDAO;
        this.mProductDAO = mProductDAO;
        this.mContext = mContext;
    }

    /**
     * @return String[] [Info Msg, XLS File Path, TXT File Path]
     */
    public String[] build(Project project) {
        // No external files directory, or one that cannot be written, ends the export before any
        // file is touched, returning an array of nulls.
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null || !dir.canWrite()) return new String[] {
            null, null, null, null
        };

        String directory = "KSConfigData";
        String txtFileName = "_Podglad.txt";
        String xlsFileName = "_Zamowienie.xls";
        File dirFile = new File(dir.getAbsolutePath() + "/" + directory);

        // The result of mkdirs is not checked; the isDirectory test right after decides whether
        // the folder exists.
        if (!dirFile.isDirectory()) dirFile.mkdirs();

        if (!dirFile.isDirectory()) {
            Log.d("bhouse", "dir error");
            return new String[] {
                null, null, null, null
            };
        } else {
            Log.d("bhouse", dir.getAbsolutePath() + "/" + directory);
        }

        // Text file holds the plain-text summary, XLS file the grouped product list
        String projFN = BirdHouseUtils.sanitizeFileName(project.getName()) + '_' + project.getHash();
        File txtFile = new File(dirFile, projFN + txtFileName);
        File xlsFile = new File(dirFile, projFN + xlsFileName);

        TextTableWriter txtWriter = new TextTableWriter(txtFile);
        XLSWriter xlsWriter = new XLSWriter(xlsFile);
        groupedProducts.clear();

        ArrayList<Room> rooms = mRoomDAO.getAllByProject(project.getId());
        Float projectCost = 0f;
        Float totalSum = 0f;
        Float roomCost = 0f;

        txtWriter.addLine("Zestawienie produktów Kontakt-Simon dla obiektu " + project.getName());
        txtWriter.addLine("\nIdentyfikator zestawienia: " + project.getHash());

        for (Room room : rooms) {
            roomCost = 0f;

            // Rooms without products get no heading, table or total in the text and add nothing to
            // the sums.
            if (room.getProductCount() > 0) {
                ArrayList<SelectedProduct> products;

                txtWriter.addLine("\nPomieszczenie: " + room.getName());
                txtWriter.addProductTable();

                products = mSelectedProductDAO.getAllByRoom(room.getId());

                for (SelectedProduct sp : products) {
                    // A color is looked up only for symbols containing a slash; otherwise the
                    // catalog product's first listed color prices the line and supplies the EAN,
                    // and the grouped entry records color 0.
                    ProductColors.Color color = (sp.getSymbol().contains("/")) ? ProductColors.getColor(sp.getColorId()) : null;
                    Product product = mProductDAO.get(sp.getProductId());
                    Float pPrice = 0f;

                    // Products missing from the catalog are left out of the text, the costs and
                    // the spreadsheet.
                    if (product == null) continue;

                    int colorId = (color != null) ? color.getId() : product.getColorList().get(0).getId();

                    // pPrice is the line total, not the unit price: a color price of 12.50 with
                    // count 4 gives 50.00, which goes into the room cost and onto sp so the text
                    // row shows it.
                    pPrice = product.getPriceForColor(colorId) * sp.getCount();
                    roomCost += pPrice;

                    sp.setPrice(pPrice);
                    txtWriter.addTableProductRow(sp, color, product.getEanForColor(colorId));

                    // Sum up the same product in the same color across all rooms
                    String key = product.getId() + "-" + colorId;

                    SelectedProduct groupedProduct = groupedProducts.get(key);

                    // The first line for a key creates an entry with count 0 and price 0, taking
                    // symbol, name, group, type and slot count from that line; the updates below
                    // then add every line, so counts 2 and 3 of one product and color in two rooms
                    // give 5 and the sum of both line totals.
                    if (groupedProduct == null) {
                        groupedProduct = SelectedProduct.createSingleProduct(product.getId(), 0, sp.getSymbol(), sp.getName(), "", (color != null) ? colorId : 0, 0, 0.0f, sp.getGroupId(), sp.getProductType(), sp.getSlotCount());
                        groupedProducts.put(key, groupedProduct);
                    }

                    // The EAN depends only on product and color, so rewriting it for each line
                    // keeps the same value.
                    groupedProduct.setEanNumber(product.getEanForColor(colorId));
                    groupedProduct.setCount(groupedProduct.getCount() + sp.getCount());
                    groupedProduct.setPrice(groupedProduct.getPrice() + pPrice);

                }

                // The label spans five columns, so the room total lands in column index 5, the
                // "cena netto" column, under the prices.
                txtWriter.addTableNumberCell("Koszt pomieszczenia:", 5);
                txtWriter.addTableNumberCell(String.format(Locale.getDefault(), "%1$,.2f", roomCost) + " zł");

                txtWriter.closeProductTable();

                projectCost += roomCost;
                totalSum += roomCost;
            }
        }

        String sum = String.format(Locale.getDefault(), "%1$,.2f", totalSum);
        txtWriter.addLine("\n\nKoszt całkowity: " + sum + "zł netto");

        if (project.getComments() != null && !project.getComments().isEmpty()) {
            txtWriter.addLine("\nNotatki:");
            txtWriter.addLine(project.getComments());
        }

        // Runs after the room loop because it reads groupedProducts, which is complete only then.
        createXLSContent(xlsWriter, project);

        boolean xlsWritten = false;
        boolean textWritten = false;

        // Each file is written in its own try, so a failed text write does not stop the
        // spreadsheet write.
        try {
            txtWriter.writeToFile();
            textWritten = true;
        } catch (Exception e) {
            Log.d("BHouse", e.getMessage());
        }

        try {
            xlsWritten = xlsWriter.writeToFile();
        } catch (Exception e) {
            Log.d("BHouse", e.getMessage());
        }

        // The first element is the whole text buffer with plain newlines; each path is null when
        // writing its file failed.
        return new String[] {
            txtWriter.toString(),
            (xlsWritten) ? xlsFile.getAbsolutePath() : null,
            (textWritten) ? txtFile.getAbsolutePath() : null
        };
    }

    /**
     * Lays out the sheet as title, identifier and blank row, then the seven column headings and
     * one row per grouped product; rows follow HashMap iteration order, which is not tied to rooms
     * or insertion order.
     */
    private void createXLSContent(XLSWriter writer, Project project) {
        writer.addSheet("Zestawienie dla obiektu " + project.getName());
        writer.addTextRow(new String[] {
            "Zestawienie produktów dla obiektu " + project.getName()
        });
        writer.addTextRow(new String[] {
            "Identyfikator zestawienia: " + project.getHash()
        });
        writer.addTextRow(new String[] {
            ""
        });
        writer.addTextRow(new String[] {
            "seria",
            "symbol",
            "nazwa produktu",
            "kolor",
            "ilość szt.",
            "cena netto",
            "ean"
        });

        for (Map.Entry<String, SelectedProduct> entry : groupedProducts.entrySet()) {
            writer.addProductRow(entry.getValue());
        }
    }


    /**
     * Lines go straight into the buffer, while cells go into the open table, which reaches the
     * buffer only when it is closed or replaced.
     */
    private static class TextTableWriter {
        private CellStyle numberStyle = new CellStyle(CellStyle.HorizontalAlign.RIGHT);
        private Table currentTable;
        private StringBuilder textBuffer = new StringBuilder();
        private File outFile;

        TextTableWriter(File outFile) {
            this.outFile = outFile;
        }

        public void addLine(String line) {
            textBuffer.append(line).append("\n");
        }

        public void addTableTextCell(String val) {
            addTableTextCell(val, 0);
        }

        /**
         * Cells added while no table is open are dropped without notice.
         */
        public void addTableTextCell(String val, int colSpan) {
            if (currentTable != null) currentTable.addCell(val, colSpan);
        }

        public void addTableNumberCell(String val) {
            addTableNumberCell(val, 0);
        }

        public void addTableNumberCell(String val, int colSpan) {
            if (currentTable != null) currentTable.addCell(val, numberStyle, colSpan);
        }

        /**
         * Writes one seven-cell row; a name longer than 32 characters is wrapped by chopString,
         * its first piece goes in the full row, and each further piece goes on a row of a blank
         * cell spanning two columns plus the piece spanning the other five.
         */
        public void addTableProductRow(SelectedProduct product, ProductColors.Color color, String ean) {
            String pColor = (color != null) ? color.getName() +  " /" + color.getStringifiedId() : "";

            if (product.getName().length() > 32) {
                int rowCount = 0;
                for (String line : chopString(product.getName(), 32)) {
                    if (rowCount++ == 0) {
                        addTableTextCell(ProductGroups.getGroupName(product.getGroupId()));
                        addTableTextCell(product.getSymbol());
                        addTableTextCell(line);
                        addTableTextCell(pColor);
                        addTableNumberCell(product.getCount().toString());
                        addTableNumberCell(String.format(Locale.getDefault(), "%1$,.2f", product.getPrice()) + " zł");
                        addTableTextCell(ean);
                    } else {
                        addTableTextCell(" ", 2);
                        addTableTextCell(line, 5);
                    }
                }
            } else {
                addTableTextCell(ProductGroups.getGroupName(product.getGroupId()));
                addTableTextCell(product.getSymbol());
                addTableTextCell(product.getName());
                addTableTextCell(pColor);
                addTableNumberCell(product.getCount().toString());
                addTableNumberCell(String.format(Locale.getDefault(), "%1$,.2f", product.getPrice()) + " zł");
                addTableTextCell(ean);
            }
        }

        /**
         * An open table is rendered first, so a second call loses no rows; the new table starts
         * with its seven heading cells.
         */
        public Table addProductTable() {
            if (currentTable != null) closeProductTable();

            currentTable = new Table(7, BorderStyle.DESIGN_FORMAL, ShownBorders.HEADER_FOOTER_AND_COLUMNS);
            addTableTextCell("seria");
            addTableTextCell("symbol");
            addTableTextCell("nazwa produktu");
            addTableTextCell("kolor");
            addTableTextCell("ilość szt.");
            addTableTextCell("cena netto");
            addTableTextCell("EAN");
            return currentTable;
        }

        /**
         * After rendering, currentTable is null, so cells added before the next addProductTable
         * are dropped.
         */
        public void closeProductTable() {
            if (currentTable != null) {
                textBuffer.append(currentTable.render()).append("\n");
                currentTable = null;
            }
        }

        /**
         * Greedy wrap on spaces: a word starts a new piece when its length plus the characters
         * counted so far reaches lineLim, and the count leaves out the added spaces, so pieces can
         * exceed lineLim and each ends with a space. With lineLim 10, "abc defg hij" gives "abc
         * defg " and "hij ". A first word of lineLim characters or more yields an empty first
         * piece.
         */
        private ArrayList<String> chopString(String str, int lineLim) {
            StringTokenizer st = new StringTokenizer(str, " ");
            ArrayList<String> out = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            int charsWritten = 0;

            while (st.hasMoreTokens()) {
                String substr = st.nextToken();

                if (substr.length() + charsWritten >= lineLim) {
                    out.add(sb.toString());
                    sb = new StringBuilder();
                    charsWritten = 0;
                }

                sb.append(substr);
                sb.append(" ");
                charsWritten += substr.length();
            }

            out.add(sb.toString());

            return out;
        }

        /**
         * Line ends become CRLF on disk, bytes use the platform default charset, and the stream is
         * closed even when the write fails, with the IOException passed on to build.
         */
        public void writeToFile() throws IOException {
            FileOutputStream fos = new FileOutputStream(outFile);

            try {
                fos.write(textBuffer.toString().replace("\n", "\r\n").getBytes());
            } finally {
                fos.close();
            }
        }


        /**
         * Returns the buffer with plain newlines, without the CRLF conversion used for the file.
         */
        public String toString() {
            return textBuffer.toString();
        }
    }


    /**
     * Writes the spreadsheet with jxl: addSheet starts a sheet at row 0, and each row method
     * writes at currentRow and advances it only when the row succeeds.
     */
    private static class XLSWriter {
        private File outputFile;
        private WritableWorkbook workbook;
        private WritableSheet currentSheet;
        int currentRow = 0;

        WritableCellFormat defaultTextCellFormat;
        WritableCellFormat defaultNumberCellFormat;

        XLSWriter(File outputFile) {
            this.outputFile = outputFile;

            WorkbookSettings ws = new WorkbookSettings();

            ws.setLocale(new Locale("pl", "PL"));


            // If creation fails the error is only printed and workbook stays null; the row methods
            // then return false, since writing a cell with no sheet throws inside their try.
            try {
                workbook = Workbook.createWorkbook(this.outputFile, ws);
                WritableFont defaultFont = new WritableFont(WritableFont.ARIAL, 10);

                defaultTextCellFormat = new WritableCellFormat(defaultFont);
                defaultNumberCellFormat = new WritableCellFormat(defaultFont, new NumberFormat("#,##0.00"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * close runs even when write throws, and a failure in either gives false.
         */
        private boolean writeToFile() {
            try {
                try {
                    workbook.write();
                } finally {
                    workbook.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        public WritableSheet addSheet(String name) {
            // A workbook that could not be created gets no sheet; writeToFile then reports false.
            if (workbook == null) return null;

            // The new sheet goes in at index 0 and the row counter restarts, so content starts at
            // the top.
            currentSheet = workbook.createSheet(name, 0);
            currentRow = 0;

            CellView cv = new CellView();
            cv.setAutosize(true);

            currentSheet.setColumnView(0, cv);
            currentSheet.setColumnView(1, cv);
            currentSheet.setColumnView(2, cv);
            currentSheet.setColumnView(3, cv);
            currentSheet.setColumnView(4, cv);
            currentSheet.setColumnView(5, cv);
            currentSheet.setColumnView(6, cv);

            return currentSheet;
        }


        /**
         * Cells follow the heading order in createXLSContent; the color name is looked up again
         * from the stored color id.
         */
        public boolean addProductRow(SelectedProduct product) {
            if (currentSheet == null) return false;

            ProductColors.Color color = ProductColors.getColor(product.getColorId());
            String pColor = (color != null) ? color.getName() +  " /" + color.getStringifiedId() : "";

            try {
                addText(0, currentRow, ProductGroups.getGroupName(product.getGroupId()));
                addText(1, currentRow, product.getSymbol());
                addText(2, currentRow, product.getName());
                addText(3, currentRow, pColor);
                // Count and price pick the Integer and Float overloads of addNumber, so the count
                // uses the plain text format and the price the two-decimal format.
                addNumber(4, currentRow, product.getCount());
                addNumber(5, currentRow, product.getPrice());
                addText(6, currentRow, product.getEanNumber());
                currentRow++;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }


        /**
         * A failing cell returns false without advancing currentRow, so the next row is written at
         * the same row index.
         */
        public boolean addTextRow(String[] data) {
            try {
                // Each array element goes into the next column of the current row.
                for (int column = 0; column < data.length; column++) {
                    addText(column, currentRow, data[column]);
                }

                currentRow++;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        private void addNumber(int column, int row, Integer integer) throws WriteException {
            jxl.write.Number number = new jxl.write.Number(column, row, integer, defaultTextCellFormat);
            currentSheet.addCell(number);
        }

        private void addNumber(int column, int row, Float real) throws WriteException {
            jxl.write.Number number = new jxl.write.Number(column, row, real, defaultNumberCellFormat);
            currentSheet.addCell(number);
        }

        private void addNumber(int column, int row, String real) throws WriteException {
            Label numLabel = new Label(column, row, real, defaultNumberCellFormat);
            currentSheet.addCell(numLabel);
        }

        private void addText(int column, int row, String s) throws WriteException {
            Label label = new Label(column, row, s, defaultTextCellFormat);
            currentSheet.addCell(label);
        }
    }
}
