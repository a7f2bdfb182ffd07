/*
 * Live search screen over the Lucene index. Every edit of the search box runs a fresh query
 * through a new mySearcher and refills the list with at most 25 hits. When the starting intent
 * carries an "Id" extra, the search is limited to that list's items; otherwise it spans the whole
 * index. Each hit's stored names and values become a row's title, short description and list
 * title, and its item UUID is kept in itemId at the row's position so that a tap opens that item
 * in NoteViewItem.
 */
package zalbevik.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class SearchUI extends ZalbevikListActivity {

    private static final int ACTIVITY_VIEW=2;
    /**
     * Upper bound on rows per search, and also the size of itemId, so raising it grows both.
     */
    private static final int MAX_DOC_SHOWN = 25;

    myAdapter adapter;
    mySearcher searcher;

    private EditText searchBox;

    /**
     * Text for one list row: item title, shortened field summary and the "From the list:" line.
     */
    private class ItemData{

        ItemData(String n, String v, String l){
            itemTitle = n;
            itemDescription = v;
            listTitle = l;
        }
        protected String itemTitle;
        protected String itemDescription;
        protected String listTitle;
    }

    private class myAdapter extends ArrayAdapter<ItemData>{
        public myAdapter(Context context, int resource,
                int textViewResourceId, List<ItemData> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Reuses convertView when the list supplies one and inflates notes_row4 otherwise, so rows
         * always come from that layout. mInflater must already be set, which onCreate does before
         * any search can run.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            if(convertView==null)
                vi = mInflater.inflate(R.layout.notes_row4, null);
            ItemData d = getItem(position);
            TextViewPlus title=(TextViewPlus)vi.findViewById(R.id.itemTitle);
            title.setText(d.itemTitle);
            TextViewPlus description=(TextViewPlus)vi.findViewById(R.id.description);
            description.setText(d.itemDescription);

            TextViewPlus listTitle=(TextViewPlus)vi.findViewById(R.id.listTitle);
            listTitle.setText(d.listTitle);

            return vi;
        }
    }

    private LayoutInflater mInflater = null;
    private String intent_id = null;

    /**
     * Item UUID for each row, indexed by row position; slots past the current row count keep
     * values from earlier searches.
     */
    String[] itemId;

    MyApp app;

    @Override
    public String getChildActivityName(){
        return getClass().getName();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_ui);
        app = (MyApp)getApplicationContext();

        adapter = new myAdapter(this, R.layout.notes_row3, R.id.itemTitle, new Vector<ItemData>());
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemId = new String[MAX_DOC_SHOWN];
        Bundle extras = getIntent().getExtras();

        searchBox = (EditText)findViewById(R.id.search_textbox);

        searchBox.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/ComicSansMS.ttf"));


        // A list id from the caller scopes every search to that list, while the title only changes
        // the hint.
        if((extras != null)&&(extras.getString("Id")!=null)){
            intent_id = extras.getString("Id");

            if(extras.getString("Title")!=null){
                searchBox.setHint("Search "+extras.getString("Title")); 
            }else{
                searchBox.setHint("Search Zalbevik");
            }
        }else{
            searchBox.setHint("Search Zalbevik");
        }

        searchBox.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {

                search(searchBox.getText().toString());
            }});
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // ArrayAdapter reports an item's position as its id, so this is the row index into itemId.
        int index = (int)id;
        Intent i = new Intent(this, NoteViewItem.class);
        i.putExtra("Index", itemId[index]);
        i.putExtra("Type", "Search");
        startActivityForResult(i, ACTIVITY_VIEW);
    }
    private void search(String searchString){
        // Blank input returns before the adapter is cleared, so the previous results stay on
        // screen.
        if(searchString == null || searchString.trim().length() == 0) return;
        try{
            mySearcher searcher = new mySearcher();

            adapter.clear();

            TopDocs docs;

            if(intent_id==null){
                docs = searcher.performMultipleTermSearch(searchString, null);
            }else{
                docs = searcher.performMultipleTermSearch(searchString, UUID.fromString(intent_id));
            }
            // No hits, or a failed query that mySearcher turned into null, leaves the just-cleared
            // adapter and so an empty list.
            if(docs==null||docs.totalHits==0){
                Log.d("searcher", "docs == null or hits == 0");
                setListAdapter(adapter);
            }else{
                ScoreDoc[] hits = docs.scoreDocs;

                int docShown = 0; 

                // docShown = min(totalHits, 25); scoreDocs holds up to 1000 entries, so hits[i]
                // stays in range.
                if(docs.totalHits > MAX_DOC_SHOWN) docShown = MAX_DOC_SHOWN;
                else docShown = docs.totalHits;

                for(int i=0;i<docShown;i++){
                    Document d = searcher.doc(hits[i].doc);
                    // keep trailing empty values so every name has a matching value
                    String[] values = d.get(myIndexer.LUCENE_DOCUMENT_KEY_FIELD_VALUES).split("__\\|_", -1);
                    // Without the -1 limit, trailing empty pieces are dropped: names
                    // "Name__|_Qty__|_Note__|_" give 3 names, while values
                    // "Milk__|_2__|_fresh__|_" give 4 values ending in "". Index 0 is the title,
                    // and the rest pair up by index.
                    String[] names = d.get(myIndexer.LUCENE_DOCUMENT_KEY_FIELD_NAMES).split("__\\|_");
                    String title = values[0];

                    String description = "";
                    // Only the text before the first ";;;" of the stored list title is shown.
                    String t  = d.get(myIndexer.LUCENE_DOCUMENT_KEY_LIST_TITLE).split(";;;")[0];
                    String listTitle = "From the list: " + t;
                    // Builds "name: value" pairs from the second field on, so the example above
                    // gives "Qty: 2, Note: fresh". Once the text reaches 45 characters it is cut
                    // to exactly 45, "..." is appended, and the loop ends.
                    for(int j=1; j< names.length; j++){
                        description += names[j]+": ";
                        description += values[j];
                        if(j < names.length-1){
                            description += ", ";
                        }
                        if(description.length() >= 45)
                        {
                        	description = description.substring(0, 45);
                        	description += "...";
                        	break;
                        }
                    }

                    // Stored at the same position as the row added next, which onListItemClick
                    // relies on.
                    itemId[i] = d.get(myIndexer.LUCENE_DOCUMENT_KEY_UUID);
                    adapter.add(new ItemData(title, description, listTitle));

                }
                setListAdapter(adapter);
            }
        }catch (IOException e){
            e.printStackTrace();
        }catch(ParseException e){
            e.printStackTrace();
        }

    }

}
