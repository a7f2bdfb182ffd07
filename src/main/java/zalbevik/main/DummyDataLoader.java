package zalbevik.main;

import android.util.Log;

import com.db4o.ObjectSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Converts lists to and from an .xls workbook, one sheet per list. A sheet holds a type row and a
 * name row for each item format, then a NEXT_TAG row, then four rows per item: format index,
 * values, links and NEXT_TAG.
 */
public class DummyDataLoader {

	public static final String LOG_TAG = DummyDataLoader.class.getName();
	public static final String NEXT_TAG = "_ZALBEVIK_NEXT_";
	/**
	 * Used as a String.split pattern, so it must stay free of regex metacharacters. A field value
	 * that contains it splits into extra cells.
	 */
	public static final String SEP_TAG = "_ZALBEVIK_SEP_";
	public static final String SSEP_TAG = "___"; //sub-separator for link information
	/**
	 * Three characters long. The offset table built on import counts it between the fields of an
	 * item.
	 */
	public static final String separator = " \u25c6 ";

	protected DBHelperService.DBHelperServiceBinder mDbHelper;
	protected myIndexer indexer;	
	MyApp app;
	private ItemOffsets offsets;

	public void writeData(DBHelperService.DBHelperServiceBinder db,
			ObjectSet<ListObject> listsBackedUp, MyApp myApp) {	

		mDbHelper = db;
		app = myApp;
		// A null set writes no file.
		if (listsBackedUp != null) {
			if (mDbHelper == null) {
				throw new NullPointerException("The DBHelper passed to data loader is null ....");
			}
			//Excel stuff
			Workbook workbook = new HSSFWorkbook();

			for(int i=0; i<listsBackedUp.size(); i++){
				ListObject list = listsBackedUp.get(i);
				Sheet sheet;

				// a name that a sheet can hold; a taken one gets a " (2)", " (3)" ... suffix, the
				// title cut so that the name keeps to 31 characters
				String title = WorkbookUtil.createSafeSheetName(list.getTitle().length()>0 ? list.getTitle() : "no title");
				String name = title;
				for(int n=2; workbook.getSheet(name)!=null; n++)
					name = title.substring(0, Math.min(title.length(), 28-(""+n).length())) + " (" + n + ")";
				//create a sheet for current list
				sheet = workbook.createSheet(name);
				UUID lid = list.getListId();
				//store data in format: Row-> datakey(rownum)-string[] values
				Map<Integer, String[]> data = new HashMap<Integer, String[]>();				
				// Keys start at 1 because of the pre-increments, and sheet row j later takes key
				// j+1.
				int rownum = 0;

				ArrayList<ItemFormat> ifo = list.getFormatSuggestions();				
				Log.d(LOG_TAG, "ifo.size=:"+ifo.size());
				for(int j=0; j<ifo.size(); j++){					
					String names="";
					String types="";
					for(int k=0; k<ifo.get(j).getFormatArray().size(); k++){
						types += ifo.get(j).getFormatArray().get(k).getType();
						names += ifo.get(j).getFormatArray().get(k).getName();
						if(k!=ifo.get(j).getFormatArray().size()-1){
							names += SEP_TAG;
							types += SEP_TAG;
						}
					}		
					//write down item format information in special format
					data.put(++rownum, types.split(SEP_TAG));
					// -1 keeps trailing empty names
					data.put(++rownum, names.split(SEP_TAG, -1));
				}	
				//next tag row
				data.put(++rownum, new String[]{NEXT_TAG});

				ObjectSet<ItemObject> io = mDbHelper.fetchItemsByListId(lid);		
				for(int j=0; j<io.size(); j++) {
					String findex=null;
					for(int k=0; k<ifo.size(); k++){
						if(io.get(j).getFormatId().equals(ifo.get(k).getItemFormatId())){
							// Position in the format suggestions, which the reader resolves
							// against formats in sheet order.
							findex=""+k;
							break;
						}
						Log.d(LOG_TAG, "ioUUID=:"+io.get(j).getFormatId());
						Log.d(LOG_TAG, "ifo["+k+"] uuid="+ifo.get(k).getItemFormatId());
					}
					if(findex==null){
						Log.e(LOG_TAG, "write file: can't find corresponding item format object for item "+j);
						// Only this item is left out; the other items and lists are written.
						continue;
					}
					//store item format index information
					data.put(++rownum, new String[]{findex});

					//write down content
					String values= "";
					for(int k=0; k<io.get(j).getFields().size(); k++){
						values += io.get(j).getFields().get(k).getValue();
						if(k!=io.get(j).getFields().size()-1){
							values += SEP_TAG;
						}
					}
					//store values into a row; -1 keeps trailing empty values, one cell per field
					data.put(++rownum, values.split(SEP_TAG, -1));

					//write down link objects
					//in format: fIndex+SSEP_TAG+startPos+SSEP_TAG+endPos+SSEP_TAG+url
					String links = "";
					for(int k=0; k<io.get(j).getFields().size(); k++){						
						// a field without links adds no separator, or the reader gets an empty link
						if(io.get(j).getFields().get(k).getLinks()!=null && !io.get(j).getFields().get(k).getLinks().isEmpty()){
							if(!links.equals("")){
								links += SEP_TAG;
							}									
							for(int m=0; m<io.get(j).getFields().get(k).getLinks().size(); m++){
								LinkObject ltemp = io.get(j).getFields().get(k).getLinks().get(m);
								// Each link is "fieldIndex___start___end___url", and links are
								// joined by SEP_TAG.
								links += k+SSEP_TAG+ltemp.getStartPos()+SSEP_TAG+ltemp.getEndPos()
								+SSEP_TAG+ltemp.getLinkURL();
								if(m!=io.get(j).getFields().get(k).getLinks().size()-1){
									links += SEP_TAG;
								}
							}
						}
					}
					Log.d(LOG_TAG, "links = "+ links);
					// Written even when empty. The reader ignores a links row whose first cell is
					// empty.
					data.put(++rownum, new String[]{links});

					//next tag row
					data.put(++rownum, new String[]{NEXT_TAG});
				}
				//write content to Excel file
				for(int j=0; j<rownum; j++){
					Row row = sheet.createRow(j);

					Object [] objArr =  data.get(j+1);
					int cellnum = 0;
					for(Object obj : objArr){
						Cell cell = row.createCell(cellnum++);						
						cell.setCellValue((String)obj);
					}
				}
			}
			try {
				// Fixed file name, so each export overwrites the previous backupAll.xls.
				String filename = SD_Card.Get_SD_Card_Path()+ "/" + EdgeConstants.EDGE_SDCARD_DIRECTORY_NAME
						+ "/" + "backupAll" + ".xls";

				FileOutputStream out = new FileOutputStream(
						new File(filename));
				try {
					workbook.write(out);
				} finally {
					out.close();
				}
				Log.d(LOG_TAG, "Excel written successfully..");

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Imports every sheet as a new list. The indexer is closed after all sheets or a read error,
	 * and read errors are only printed.
	 */
	public void loadData (DBHelperService.DBHelperServiceBinder db, String testDataFileName, MyApp myApp){
		mDbHelper = db;
		indexer = new myIndexer();
		app=myApp;
		if (mDbHelper == null) {
			throw new NullPointerException("The DBHelper passed to data loader is null ....");
		}

		// Find the file
		File xlsDataFile = new File(testDataFileName);

		try {

			//Get the workbook instance for XLS file
			Workbook workbook = new HSSFWorkbook(new FileInputStream(xlsDataFile));

			//go through all sheets in the file
			//convert each sheet into a ListObject
			for(int i=0; i<workbook.getNumberOfSheets(); i++){
				//Get the current sheet from the workbook
				Sheet sheet = workbook.getSheetAt(i);
				//read in a work sheet into a list object
				readWorkSheet(workbook, sheet);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			indexer.close();
		}
	}

	/**
	 * read in a work sheet of the excel file and convert the content to a ListObject
	 * @param workbook
	 * @param workSheet
	 */
	protected void readWorkSheet(Workbook workbook, Sheet workSheet) {		
		// A fresh list id per sheet, so loading the same file twice creates duplicate lists.
		UUID lid = UUID.randomUUID();
		offsets = new ItemOffsets(lid, new Hashtable<String, String>());
		// Cleared per sheet, so after a multi-sheet load the app holds only the last sheet's items
		// and list id.
		app.appItems.clear();
		app.appSheetLastRow = workSheet.getLastRowNum();

		boolean itemRowStart=false;
		ArrayList<ItemFormat> allItemFormat = new ArrayList<ItemFormat> ();
		int itemRow = 0;
		ArrayList<ItemObject> allItemObject = new ArrayList<ItemObject> ();
		String body = "";
		String title = workSheet.getSheetName();		

		//iterate rows
		Log.d(LOG_TAG, "Got sheet "+ title);
		for(Row row : workSheet) {			
			Log.d(LOG_TAG, "---------START----------------- Loading data for row "
					+ row.getRowNum() + " ------------------------------------------------");
			// A row that throws is logged and skipped without advancing itemRow, so the next row
			// is read as the same stage.
			try{
				//first set of rows: store item formats
				if(itemRowStart==false){
					if(row.getCell(0).getStringCellValue().equals(NEXT_TAG)){
						itemRowStart = true;
						itemRow = 0;
						continue;
					}
					//even rows: column types
					//odd rows: column names
					if(row.getRowNum() % 2 == 0){
						//column type
						ItemFormat ifo = new ItemFormat();
						// A type row starts a new format and the following name row fills the
						// newest one. Parity uses the sheet row number, so the header must begin
						// at row 0.
						allItemFormat.add(ifo);
					}

					for(Cell cell : row){
						int index = allItemFormat.size()-1;						
						if(row.getRowNum() % 2 == 0){
							//column type
							Log.d(LOG_TAG, "Adding column type "+cell.getStringCellValue());
							FieldFormat f = new FieldFormat();
							f.setType(Integer.parseInt(cell.getStringCellValue()));
							allItemFormat.get(index).addFormat(f);
							allItemFormat.get(index).addCount();
						}else if(row.getRowNum() % 2 == 1){
							//column name
							Log.d(LOG_TAG, "Adding column name "+cell.getStringCellValue());
							// Names are set only for columns that already have a type.
							if(allItemFormat.get(index).getFormatArray().size() >
							cell.getColumnIndex()){
								allItemFormat.get(index).getFormatArray().
								get(cell.getColumnIndex()).setName(cell.getStringCellValue());
							}else{
								Log.d(LOG_TAG, "num of type is less than num of name");
							}
						}
					}
					continue;

					//second part of rows, store item objects
				}else if(itemRow <=3){					
					if(row.getCell(0).getStringCellValue().equals(NEXT_TAG)){						
						// Returning here skips storing the whole sheet, including items already
						// read.
						if(itemRow!=3){
							Log.e(LOG_TAG, "itemRow incorrect for Next_tag="+itemRow);
							return;
						}else{
							// Set to -1 so the increment below restarts the cycle at 0.
							itemRow=-1;
						}

						//itemRow==0, item format row
						//each row only has one value
						//which is the corresponding position of item format
					}else if(itemRow==0){
						if(row.getLastCellNum()>0){
							// The format's position in the header, as written by writeData.
							int index = Integer.parseInt(row.getCell(0).getStringCellValue());
							//create a new ItemObject, set its corresponding format id
							ItemObject i = new ItemObject(UUID.randomUUID(), 
									allItemFormat.get(index).getItemFormatId(),
									lid, title, null, myIndexer.LUCENE_INDEX_ADD);
							allItemObject.add(i);
						}else{
							Log.e(LOG_TAG, "last cell num="+row.getLastCellNum());
							return;
						}

						//itemRow==1, item value row
						//each cell corresponds to a field object
					}else if(itemRow==1){
						//now store values for current ItemObject						
						int itemIndex = allItemObject.size()-1;

						//find corresponding itemFormat of current ItemObject
						int itemFormatIndex=-1;
						for(int i=0; i<allItemFormat.size(); i++){
							if(allItemFormat.get(i).getItemFormatId().equals(allItemObject.get(itemIndex).getFormatId())){
								itemFormatIndex=i;
								break;
							}
						}
						if(itemFormatIndex==-1){
							Log.e(LOG_TAG, "no item format found for item " +row.getRowNum());
							return;
						}
						//each ItemObject has an array list of FieldObject, each FiledObject has corresponding value
						ArrayList<FieldObject> fo = new ArrayList<FieldObject>();						
						// Example: with an empty body and cells "ab","c", the fields get "0 2" and
						// "5 6" because the separator adds 3 characters. The item gets "0 6 id1
						// id2 ", with 6 being the index of the trailing newline.
						String ioffset = body.length() + " ";
						String fids = "";

						//assemble body string
						for(Cell cell : row)
						{
							//skip the cell if body length would exceed integer size
							if(body.length() + cell.getStringCellValue().length() < Integer.MAX_VALUE) {
								String foffset = "";
								FieldObject f = new FieldObject();
								fids += f.getId().toString() + " ";
								foffset += body.length() + " ";
								body += cell.getStringCellValue();
								foffset += body.length();
								//store into offset table
								offsets.getTable().put(f.getId().toString(), foffset);

								f.setState(NoteEdit.STATE_USER_BOTH);
								f.setValue(cell.getStringCellValue());
								f.setName(allItemFormat.get(itemFormatIndex).getFormatArray().get(cell.getColumnIndex()).getName());
								f.setType(allItemFormat.get(itemFormatIndex).getFormatArray().get(cell.getColumnIndex()).getType());
								//web field type gets a link list
								if(f.getType() == NoteEdit.TYPE_LINK){
									f.setLinks(new ArrayList<LinkObject>());
								}
								fo.add(f);
								// getLastCellNum is one past the last cell index, so no separator
								// follows the final cell.
								if(cell.getColumnIndex()!=row.getLastCellNum()-1){
									body = body + separator;
								}
							}
							else {
								Log.d(LOG_TAG, "body string not long enough - row " + row.getRowNum());
							}
						}

						//save FieldObject array into corresponding ItemObject
						allItemObject.get(itemIndex).setFields(fo);						
						body += "\n";
						ioffset += (body.length()-1) + " ";
						ioffset += fids;
						offsets.getTable().put(allItemObject.get(itemIndex).getItemId().toString(), ioffset);

						//itemRow==2, fieldobject positions and link objects row
					}else if(itemRow==2){
						if(!(row.getCell(0)==null) &&
						   !(row.getCell(0).getStringCellValue().equals(""))){
							String [] linkInfo = row.getCell(0).getStringCellValue().split(SEP_TAG);
							Log.d(LOG_TAG, "linkInfo.length = " + linkInfo.length);
							int index = allItemObject.size()-1;	

							//find corresponding itemFormat of current ItemObject
							int itemFormatIndex=-1;
							for(int i=0; i<allItemFormat.size(); i++){
								if(allItemFormat.get(i).getItemFormatId().equals(allItemObject.get(index).getFormatId())){
									itemFormatIndex=i;
									break;
								}
							}
							if(itemFormatIndex==-1){
								Log.e(LOG_TAG, "no item format found for item " +row.getRowNum());
								return;
							}
							for(int i=0; i<linkInfo.length; i++){
								String[] s = linkInfo[i].split(SSEP_TAG);

								if(s.length !=4){
									Log.e(LOG_TAG, "link split length="+s.length+", link="+linkInfo[i]);
									return;
								}
								int f = Integer.parseInt(s[0]);
								LinkObject l = new LinkObject(s[3], Integer.parseInt(s[1]), Integer.parseInt(s[2]));
								// addLink needs the list created for type 9. Any other type
								// throws, and the rest of this row is dropped.
								allItemObject.get(index).getFields().get(f).addLink(l);
								// The source is the URL text before the first "_spt_".
								String source = s[3].split("_spt_")[0];
								allItemObject.get(index).getFields().get(f).setLinkSource(source);
								allItemFormat.get(itemFormatIndex).getFormatArray().get(f).setLinkSource(source);
							}
						}
					}
					// Also runs after NEXT_TAG, turning -1 into 0.
					itemRow++;
				}else{
					//error! overflow
					Log.e(LOG_TAG, "itemRow="+itemRow);
					// Reached when the row after stage 3 was not NEXT_TAG.
					return;
				}
			}catch (Exception e){
				e.printStackTrace();
				Log.e(LOG_TAG, "Cannot load data for row "+ row.getRowNum());	
			}
		}		

		//finish loading data for one list
		//store list object into db
		ListObject list = new ListObject(lid, title, body, allItemFormat, 0);		
		app.appListId = lid;
		mDbHelper.storeListObject(list);
		mDbHelper.storeItemOffsets(offsets);
		app.appItemOffsets = offsets;

		//store item objects
		for(int i=0; i< allItemObject.size(); i++){
			indexer.index(allItemObject.get(i));
			// Set after indexing and before storing.
			allItemObject.get(i).setIndexOption(myIndexer.LUCENE_INDEX_FINISH);
			app.appItems.add(allItemObject.get(i));
			mDbHelper.storeItemObject(allItemObject.get(i));
		}		
	}
}
