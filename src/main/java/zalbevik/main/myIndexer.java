/*
 * Writes list items into a Lucene index on the SD card, one document per item, keyed by item UUID
 * and list UUID. The constructor opens one IndexWriter that index, delete, deleteAllItems and
 * close share. If opening fails, the writer stays null and each of those returns at once. Field
 * names and values are stored as separator-joined strings that SearchUI splits apart, and index
 * commits and optimizes after every item.
 */
package zalbevik.main;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class myIndexer {

    public static final int LUCENE_INDEX_ADD = 1;
    public static final int LUCENE_INDEX_UPDATE = 2;
    public static final int LUCENE_INDEX_FINISH = 3;

    /**
     * Resolved once when the class loads; mySearcher opens the same path.
     */
    public static final String LUCENE_INDEX_DIRECTORY = SD_Card.Get_SD_Card_Path()+"/" + EdgeConstants.EDGE_SDCARD_DIRECTORY_NAME +"/luceneindex/";

    private IndexWriter indexWriter;

    public static final String LOG_TAG = myIndexer.class.getName();

    public static final String LUCENE_DOCUMENT_KEY_UUID = "__itemUUID_";
    public static final String LUCENE_DOCUMENT_KEY_FIELD_NAMES = "__NAMES_";
    public static final String LUCENE_DOCUMENT_KEY_FIELD_VALUES = "__VALUES_";
    public static final String LUCENE_DOCUMENT_KEY_FIELD_SEARCH = "__SEARCH_";
    public static final String LUCENE_DOCUMENT_KEY_LIST_UUID = "__listUUID_";

    public static final String LUCENE_DOCUMENT_KEY_LIST_TITLE = "__listTitle_";

    /**
     * Follows every name and every value, the last included, so the joined strings end with it.
     */
    public static final String INDEX_SEPARATOR = "__|_";

    public  myIndexer(){
        try {
            if(checkIndexDirectoryOnSDCard(LUCENE_INDEX_DIRECTORY)){
                Log.i(LOG_TAG,"Created Lucene index directory "+ LUCENE_INDEX_DIRECTORY );
            }else{
                Log.i(LOG_TAG,"Lucene Index directory already exists "+ LUCENE_INDEX_DIRECTORY );
            }
            Directory indexDirectory = FSDirectory.open(new File(LUCENE_INDEX_DIRECTORY));
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_31,
                    new SimpleAnalyzer(Version.LUCENE_31));
            indexWriter = new IndexWriter(indexDirectory,config);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * mkdirs returns true only when it created the directory. False covers both an existing
     * directory and a failed creation, and the constructor logs either case as already existing.
     */
    protected boolean checkIndexDirectoryOnSDCard(String indexDirName) {
        File indexDirectory = new File(indexDirName);
        return indexDirectory.mkdirs();
    }

    /**
     * The deletion is buffered and becomes visible to searchers after the next commit or close.
     * Without a writer (the constructor could not open the index) this and the other calls do nothing.
     */
    public void delete(UUID id){
        if(indexWriter==null) return;
        try {
            indexWriter.deleteDocuments(new Term(LUCENE_DOCUMENT_KEY_UUID, id.toString()));
        } catch (CorruptIndexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes every document whose list UUID matches, which is all items of one list.
     */
    public void deleteAllItems(UUID id){
        if(indexWriter==null) return;
        try {
            indexWriter.deleteDocuments(new Term(LUCENE_DOCUMENT_KEY_LIST_UUID, id.toString()));
        } catch (CorruptIndexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void index(ItemObject io){
        if(indexWriter==null) return;

        Document doc = new Document();
        // UUID fields are indexed unanalyzed so that exact term matches work for delete, update
        // and the list filter in mySearcher.
        doc.add(new Field(LUCENE_DOCUMENT_KEY_UUID,io.getItemId().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field(LUCENE_DOCUMENT_KEY_LIST_UUID,io.getListId().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        
        doc.add(new Field(LUCENE_DOCUMENT_KEY_LIST_TITLE,io.getTitle(), Field.Store.YES, Field.Index.NOT_ANALYZED));

        String names = "";
        String values = "";
        // Fields (Name=Milk, Qty=2) give names "Name__|_Qty__|_" and values "Milk__|_2__|_".
        for(int i=0; i<io.getFields().size(); i++){
            names+= io.getFields().get(i).getName();
            names+= INDEX_SEPARATOR;
            values+=io.getFields().get(i).getValue();
            values+=INDEX_SEPARATOR;
        }

        doc.add(new Field(LUCENE_DOCUMENT_KEY_FIELD_NAMES,names, Field.Store.YES, Field.Index.NOT_ANALYZED));
        // Only the values are analyzed. SimpleAnalyzer keeps runs of letters, lowercased, so
        // searchable terms contain no digits or separator characters.
        doc.add(new Field(LUCENE_DOCUMENT_KEY_FIELD_VALUES,values, Field.Store.YES, Field.Index.ANALYZED));

        try {
            long start = System.currentTimeMillis();
            // UPDATE replaces any document with the same item UUID. Any option other than UPDATE
            // or ADD only logs, and the commit below still runs.
            if(io.getIndexOption()==LUCENE_INDEX_UPDATE)
                indexWriter.updateDocument(new Term(LUCENE_DOCUMENT_KEY_UUID, io.getItemId().toString()),doc);
            else if(io.getIndexOption()==LUCENE_INDEX_ADD)
                indexWriter.addDocument(doc);
            else
                Log.d(LOG_TAG,"Error: indexOption = "+ io.getIndexOption());

            // Committing makes the change visible to searchers opened afterwards; optimize then
            // merges the index segments on every call.
            indexWriter.commit();
            indexWriter.optimize();
            long end = System.currentTimeMillis();
            Log.i(LOG_TAG,"Added item with UUID "+io.getItemId().toString() + " to Lucene Index ("+ io.getTitle() +") in " + (end-start) + " ms.");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Closing commits pending changes, such as buffered deletes, and releases the index lock.
     */
    public void close(){
        if(indexWriter==null) return;
        try {
            indexWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
