/*
 * Runs wildcard queries against the index written by myIndexer, optionally limited to one list.
 * The constructor opens the index directory and an IndexSearcher, which performMultipleTermSearch
 * and doc share until close. Queries are parsed against the stored values field. IO and parse
 * failures inside a search are printed and turned into a null result instead of being thrown.
 */
package zalbevik.main;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class mySearcher {

    public final static String LOG_TAG = mySearcher.class.getName();

    private IndexSearcher searcher;
    protected Directory indexDirectory;
    private Analyzer analyzer;

    public mySearcher() throws IOException{
        indexDirectory = FSDirectory.open(new File(myIndexer.LUCENE_INDEX_DIRECTORY));

        // If the searcher cannot open, for example before any index exists, the directory is
        // closed before the exception reaches the caller.
        try {
            searcher = new IndexSearcher(indexDirectory);
        } catch (IOException e) {
            indexDirectory.close();
            throw e;
        }
        // KeywordAnalyzer keeps the list UUID in the query as one term, matching the unanalyzed
        // __listUUID_ field.
        analyzer = new KeywordAnalyzer();

    }
    public TopDocs performMultipleTermSearch(String queryString, UUID listId) throws IOException,
    ParseException {
        return performMultipleTermSearch(queryString, listId, null);
    }

    public TopDocs performMultipleTermSearch(String queryString,
            UUID listId, Sort sort) throws IOException, ParseException {

        try{
            TopDocs hits = null;
            String qString;
            if(listId!=null)
            {
                StringBuffer b = new StringBuffer();
                if(queryString!=null&&queryString.trim().length()>0)
                {
                    // With a list, "milk" becomes "*milk* AND __listUUID_:<id>", which matches any
                    // term containing the text within that list. A blank query leaves only the
                    // list clause and so matches every item of the list.
                    // the user's text is escaped so that its ( ) : " and the like are plain characters
                    b.append("*"+QueryParser.escape(queryString)+"*").append(" AND ");
                }
                
                qString = b.append(myIndexer.LUCENE_DOCUMENT_KEY_LIST_UUID).append(":").append(listId.toString()).toString();
            }
            else
            {
                // Without a list, the query is just "*text*" over the values field across the
                // whole index.
                StringBuffer b = new StringBuffer();
                b.append("*"+QueryParser.escape(queryString)+"*");

                qString = b.toString();
                
            }

            QueryParser parser = new QueryParser(Version.LUCENE_31,
                    myIndexer.LUCENE_DOCUMENT_KEY_FIELD_VALUES, analyzer);
            // Needed for the leading "*". QueryParser lowercases wildcard terms by default, which
            // lines them up with the lowercased values the indexer wrote.
            parser.setAllowLeadingWildcard(true);
            Query query = parser.parse(qString);
            Log.i(LOG_TAG, "Searcher [performMultipleTermSearch] Final Query: "+query.toString()); 

            // At most 1000 hits are collected, ordered by score unless a sort is given.
            if (sort != null)
                hits = searcher.search(query, 1000, sort);
            else
                hits = searcher.search(query, 1000);
            return hits;
        }catch(IOException e){
            e.printStackTrace();
        }catch(ParseException e){
            e.printStackTrace();
        }
        return null;

    }
    /**
     * fieldType is one of SortField's type constants, such as SortField.STRING.
     */
    public Sort getSorter(String sortFieldName, int fieldType){
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField(sortFieldName, fieldType);
        return new Sort(sortFields);
    }
    public Document doc(int docID) throws CorruptIndexException, IOException{
        return searcher.doc(docID);
    }

    /**
     * The finally block closes the directory even when closing the searcher throws.
     */
    public void close() throws IOException
    {
        try{
            if(searcher!=null) searcher.close();
            if(indexDirectory!=null) indexDirectory.close();
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(indexDirectory!=null) indexDirectory.close();
        }
    }
}
