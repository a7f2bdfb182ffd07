package zalbevik.main;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.util.Log;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class NoteEdit extends ZalbevikBaseActivity {

    private ArrayList<ItemFormat>  db_itemFormats;
    private ListObject listObject;
    private int mostRecentFormatIndex;
    private String currentLinkSource = "";
    private int suggesterBegin;
    private String c_name;
    private int c_state, c_type;
    private SpannableStringBuilder text;
    private String textString;

    public class CustomComparator implements Comparator<FieldObject> {
        @Override
        public int compare(FieldObject f1, FieldObject f2) {
            // Orders fields by where their span ends in text; equal ends compare as 0, and
            // Arrays.sort keeps their existing order.
            return text.getSpanEnd(f1) == text.getSpanEnd(f2)? 0 : (text.getSpanEnd(f1) > text.getSpanEnd(f2) ? 1 : -1);
        }
    }



    /**
     * Returns {start, end} of the line holding pos, end exclusive: end is the next '\n' at or
     * after pos, else the text length; start is one past the previous '\n', else 0. Example:
     * "ab\ncd" with pos 4 gives {3, 5}; pos 2, on the newline, gives {0, 2}.
     */
    private int[] getLineBound(int pos) {
        int[] lineBound = new int[2];
        int s = 0;
        int e = textString.length();

        for (int i = pos; i < textString.length(); i++){
            if(textString.charAt(i) == "\n".charAt(0)) {
                e = i;
                break;
            }
        }
        for (int i = e-1; i > 0; i--) {
            if(textString.charAt(i)  == "\n".charAt(0)){
                s = i+1;
                break;
            }
        }

        // An inverted range is only logged; the bounds are still returned as found.
        if(s>e){
            Log.d("getLineBound","s>e error, s="+s+", e="+e);
        }

        lineBound[0]=s;
        lineBound[1]=e;

        return lineBound;

    }

    /**
     * Sets suggesterBegin to pos only when pos is not inside a LinkObject and every neighbouring
     * character that exists is a space, a newline or char 9670; otherwise it is -1. Empty text
     * always takes pos, and -1 passes through unchanged.
     */
    private void updateSuggesterBegin(int pos){

        if(pos == -1){
            suggesterBegin = -1;
        }else if(text.getSpans(pos,pos,LinkObject.class).length !=0){
            suggesterBegin = -1;
        }

        else if(textString.length() == 0
                || (textString.length() > 0 && pos == textString.length() && (textString.charAt(pos-1) == " ".charAt(0) || textString.charAt(pos-1) == "\n".charAt(0)|| textString.charAt(pos-1) == (char)9670))
                || (pos == 0 && (textString.charAt(pos) == " ".charAt(0) || textString.charAt(pos) == "\n".charAt(0) || textString.charAt(pos) ==(char)9670 ))
                || (pos>0 && pos <textString.length() && (textString.charAt(pos-1) == " ".charAt(0) || textString.charAt(pos-1) == "\n".charAt(0) || textString.charAt(pos-1) == (char)9670)
                    && (textString.charAt(pos) == " ".charAt(0) || textString.charAt(pos) == "\n".charAt(0) || textString.charAt(pos) == (char)9670))){
            suggesterBegin = pos;
        }else{
            suggesterBegin = -1;
        }

    }

    /**
     * With start < end the single BulletSpan found is moved onto the range; with start == end it
     * is removed. Zero or several spans, or start > end, change nothing and are only logged.
     */
    private void updateBullet(int start, int end){
        Log.d("updateBullet","start="+start+", end="+end);
        BulletSpan[] b = text.getSpans(start,end,BulletSpan.class);

        if(start<end) { //add
           if(b.length == 1) {
                Log.d("updateBullet", "bullet exclusive");
                text.setSpan(b[0], start, end,           Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                Log.d("updateBullet","no or multiple bulletSpan found ex = "+b.length);
            }

        }else if(start == end){//remove
            if(b.length == 1) {
                Log.d("updateBullet","bullet removed");
                text.removeSpan(b[0]);
            }else{
                Log.d("updateBullet","no or multiple bulletSpan found re = "+ b.length);
            }

        }else{
            Log.d("updateBullet","start > end");
        }


    }

        /**
         * Creates or updates the one FieldObject over the range from c_name, c_state and c_type.
         * Its value is copied from textString, so textString must match text, and end must not
         * pass its length or substring throws. A link source is kept only for type 9.
         */
        private void updateField(int start, int end){

            FieldObject[] f = text.getSpans(start, end, FieldObject.class);
            if (f.length == 0) { //no field object exist in range, add one
                FieldObject t = new FieldObject();
                t.setState(c_state);
                t.setType(c_type);
                t.setName(c_name);
                //save text string to value
                t.setValue(textString.substring(start, end));
                if (c_type == 9) {
                    t.setLinkSource(currentLinkSource);
                } else {
                    t.setLinkSource("");
                }
                text.setSpan(t,start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (f.length == 1){ //exist one field object, update properties
                Log.d("NoteEdit","update field = "+f.length);
                f[0].setState(c_state);
                f[0].setType(c_type);
                f[0].setName(c_name);
                //save text string to value
                f[0].setValue(textString.substring(start, end));
                if(c_type == 9) {
                    f[0].setLinkSource(currentLinkSource);
                } else {
                    f[0].setLinkSource("");
                }
                text.setSpan(f[0], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else{//multiple field object, should not happen
                Log.d("updateField","muptiple field objects");
            }
        }

        /**
         * Renumbers the line's fields, builds an ItemFormat from them, then points the item at a
         * matching stored format, or at a new one, and keeps every format's count in step.
         */
        private void updateItem(int start, int end){
            FieldObject[] fo = text.getSpans(start,end,FieldObject.class);

            // Sorting by span end puts the fields in text order, so i + 1 is the position on the
            // line. Only names containing "Field " are renumbered, so fields named "Field a",
            // "Price", "Field b" become "Field 1", "Price", "Field 3".
            Arrays.sort(fo,new CustomComparator());
            //reassign field names to make sure they are in the right order
            for(int i=0;i<fo.length;i++){
                if( fo[i].getName().contains("Field ")){
                    fo[i].setName("Field "+(i+1));
                }
            }

            Log.d("NoteEdit", "updateItem: start of updateItem, dbItemFOrmat.size: "+db_itemFormats.size());

            ItemObject[] items = text.getSpans(start,end,ItemObject.class);
            if(items.length ==1) {
                if(items[0].getIndexOption() == 3){
                    items[0].setIndexOption(2);
                }

                ItemFormat iformat = new ItemFormat();

                //copy field objects to itemFormat object
                for(int i =0; i<fo.length;i++){
                    iformat.addFormat(new FieldFormat(fo[i].getName(),fo[i].getType(),fo[i].getState(),fo[i].getLinkSource()));
                }


                //the original formatId
                int format_index = 0;
                for(int i =0; i<db_itemFormats.size(); i++){
                    if(db_itemFormats.get(i).getItemFormatId().equals(items[0].getFormatiId())){
                        format_index = i;
                        Log.d("NoteEdit","updateItem: locate old format="+i);
                        break;
                    }
                }


                //whether a matching format exists
                boolean isExist = false;
                //check if its in the dbItemFormat, if yes, update the exist format, update format id, change counting
                for(int i =0; i<db_itemFormats.size(); i++){
                    // A stored format matches when, over the shorter of the two lists, every
                    // position has the same field name and type; state and link source are not
                    // compared. The first match in list order wins. A stored format shorter than
                    // the item is extended, e.g. stored [Field 1:text] and item [Field 1:text,
                    // Field 2:date] leaves the stored one with both fields.
                    if(db_itemFormats.get(i).getFormatArray().size()<iformat.getFormatArray().size()){

                        boolean isInclude = true;
                        for(int j = 0; j<db_itemFormats.get(i).getFormatArray().size(); j++){
                            if( !( ((FieldFormat) iformat.getFormatArray().get(j)).getName().equals(((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getName()) && ((FieldFormat) iformat.getFormatArray().get(j)).getType() == ((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getType())){
                                isInclude = false;
                                break;
                            }
                        }
                        //if full fieldFormat match, set isExist to true, update item's format id and update the itemforamt
                        if(isInclude){
                            isExist = true;

                            //copy extra elements from the itemFormatObject when the item length is greater than the item formatArray
                            for(int j =db_itemFormats.get(i).getFormatArray().size(); j< iformat.getFormatArray().size(); j++){
                                // The appended FieldFormat objects are the same instances held by
                                // iformat.
                                db_itemFormats.get(i).getFormatArray().add((FieldFormat) iformat.getFormatArray().get(j));
                            }

                            mostRecentFormatIndex = i;
                            // Moving the item to another format shifts one unit of count: plus one
                            // on the match, minus one on the old format, and the old format is
                            // dropped when it reaches 0.
                            if(i!=format_index) {
                                Log.d("NoteEdit","updateItem: found a match format, updated the matched format and assign new format id to the item");
                                items[0].setFormatId((db_itemFormats.get(i).getItemFormatId()));
                                db_itemFormats.get(i).addCount();
                                //substract count in original format and remove the original format when the count reaches 0
                                db_itemFormats.get(format_index).substractCount();
                                if (db_itemFormats.get(format_index).getCount() == 0) {
                                    // Removing format_index shifts every later format down by one,
                                    // so the matched index is pulled back to keep pointing at the
                                    // same format, e.g. match at 3 and old at 1 gives 2 after the
                                    // removal.
                                    if (mostRecentFormatIndex > format_index){
                                        mostRecentFormatIndex--;
                                    }
                                    db_itemFormats.remove(format_index);
                                }
                            }else{
                                Log.d("NoteEdit","updateItem: found a match format (which is the original one), updated the matched format");
                            }
                            break;
                        }
                    }else{

                        //item format's length is large or equal to current format
                        boolean isInclude = true;
                        for(int j = 0; j<iformat.getFormatArray().size(); j++){
                            if( !( ((FieldFormat) iformat.getFormatArray().get(j)).getName().equals(((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getName()) && ((FieldFormat) iformat.getFormatArray().get(j)).getType() == ((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getType())){
                                isInclude = false;
                                break;
                            }
                        }
                        if(isInclude){
                            isExist = true;
                            items[0].setFormatId((db_itemFormats.get(i).getItemFormatId()));
                            mostRecentFormatIndex = i;
                            if(i!=format_index) {
                                Log.d("NoteEdit","updateItem: found a match format which is equal or longer than the item. assign new format id to the item");
                                items[0].setFormatId(db_itemFormats.get(i).getItemFormatId());
                                //update counting and remove original format when the count reaches 0
                                db_itemFormats.get(i).addCount();
                                db_itemFormats.get(format_index).substractCount();
                                if (db_itemFormats.get(format_index).getCount() == 0) {
                                    if (mostRecentFormatIndex > format_index){
                                        mostRecentFormatIndex--;
                                    }
                                    db_itemFormats.remove(format_index);
                                }
                            }else{
                                Log.d("NoteEdit","updateItem: found a match format (which is the original one), updated the matched format");
                            }
                            break;
                        }
                    }
                }

                //if not exist, add item format, update item's format id and release the original format
                if(!isExist){
                    //add count
                    iformat.addCount();
                    // The new format's index is the size before it is added.
                    mostRecentFormatIndex = db_itemFormats.size();
                    db_itemFormats.add(iformat);
                    items[0].setFormatId(iformat.getItemFormatId());
                    //substract count
                    db_itemFormats.get(format_index).substractCount();
                    if (db_itemFormats.get(format_index).getCount() ==0){
                        if (mostRecentFormatIndex > format_index){
                            mostRecentFormatIndex--;
                        }
                        db_itemFormats.remove(format_index);
                    }
                }

                // Re-applying an existing span moves it to the new range.
                text.setSpan(items[0], start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            }else if(items.length == 0 && start != end){//no item span exist, but field exist, add item
                ItemObject iobject;
                if(listObject == null) {
                    iobject = new ItemObject(UUID.randomUUID(), null, null, null, null, 1);
                }else{
                    iobject = new ItemObject(UUID.randomUUID(), null, listObject.getListId(), listObject.getTitle(), null, 1);
                }
                ItemFormat iformat = new ItemFormat();

                for(int i =0; i<fo.length;i++){
                    iformat.addFormat(new FieldFormat(fo[i].getName(),fo[i].getType(),fo[i].getState(),fo[i].getLinkSource()));
                }

                boolean isExist = false;
                // Same matching rule as above, but a new item has no earlier format to release.
                for(int i =0; i<db_itemFormats.size(); i++){
                    if(db_itemFormats.get(i).getFormatArray().size()<iformat.getFormatArray().size()){
                        boolean isInclude = true;
                        for(int j = 0; j<db_itemFormats.get(i).getFormatArray().size(); j++){
                            if( !( ((FieldFormat) iformat.getFormatArray().get(j)).getName().equals(((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getName()) && ((FieldFormat) iformat.getFormatArray().get(j)).getType() == ((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getType())){
                                isInclude = false;
                                break;
                            }
                        }

                        if(isInclude){
                            isExist = true;
                            //copy extra elements from the itemFormatObject when the item length is greater than the item formatArray
                            for(int j =db_itemFormats.get(i).getFormatArray().size(); j< iformat.getFormatArray().size(); j++){
                                db_itemFormats.get(i).getFormatArray().add((FieldFormat) iformat.getFormatArray().get(j));
                            }
                            iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                            //add count in the matched format
                            db_itemFormats.get(i).addCount();
                            mostRecentFormatIndex = i;
                            break;
                        }
                    }else{
                        boolean isInclude = true;
                        for(int j = 0; j<iformat.getFormatArray().size(); j++){
                            if( !( ((FieldFormat) iformat.getFormatArray().get(j)).getName().equals(((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getName()) && ((FieldFormat) iformat.getFormatArray().get(j)).getType() == ((FieldFormat) db_itemFormats.get(i).getFormatArray().get(j)).getType())){
                                isInclude = false;
                                break;
                            }
                        }

                        if(isInclude){
                            isExist = true;
                            iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                            //add count in the matched format
                            db_itemFormats.get(i).addCount();
                            mostRecentFormatIndex = i;
                            break;
                        }
                    }
                }


                //if not exist, add item format, update newly formated id and update item's format id
                if(!isExist){
                    iformat.addCount();
                    mostRecentFormatIndex = db_itemFormats.size();
                    db_itemFormats.add(iformat);
                    iobject.setFormatId(iformat.getItemFormatId());
                }

                text.setSpan(iobject,start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else if(items.length == 0 && start == end){ //empty line
                Log.d("NoteEdit","updateItems: empty line - items.length = 0 && start == end");
            }else{
                // Several ItemObjects, or start > end, are only logged.
                Log.e("NoteEdit", "updateItems: items.length=" + items.length + ", start=" + start + ", end=" + end);

            }
            Log.d("NoteEdit","end of UpdateIfem: db_itemFormat.size="+db_itemFormats.size());
        }


        /**
         * The suggestors share one contract: count is the next free slot, its button has id 500 +
         * count, at most 20 slots are filled, and the new count is returned so calls can be
         * chained.
         */
        private int currentInfoSuggestor(String fieldString, int count, int startPos){
        int i= 0;
        while(i < ACDictionary.currentInfo.length && count < 20){
            // The length check comes first so substring cannot run past the entry; the prefix test
            // ignores case.
            if( fieldString.length() <=  ACDictionary.currentInfo[i].length()
                    && fieldString.equalsIgnoreCase(ACDictionary.currentInfo[i].substring(0, fieldString.length()))){
                SuggestionButton temp = (SuggestionButton) findViewById(500+count);
                temp.setText(ACDictionary.currentInfo[i]);
                if(ACDictionary.currentInfo[i].equalsIgnoreCase("current location")){
                    temp.setInsertText("(1142, 9872)");
                    temp.setReplace(true);
                }else if(ACDictionary.currentInfo[i].equalsIgnoreCase("today")){
                    // Formats with the device's default locale and time zone at the moment of the
                    // call.
                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    Date date = new Date();
                    temp.setInsertText(dateFormat.format(date));
                    temp.setReplace(true);
                }else if(ACDictionary.currentInfo[i].equalsIgnoreCase("current time")){
                    DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    Date date = new Date();
                    temp.setInsertText(dateFormat.format(date));
                    temp.setReplace(true);
                }
                temp.setTextColor(Color.parseColor("#00bfff"));
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }

            i++;
        }

        return count;
    }



    private int addressSuggestor(String fieldString, int count, int startPos){

        int i = 0;
        while( i < ACDictionary.roadNames.length && count < 20){
            // The pattern does not depend on i, so either every road name is offered or none is.
            // It needs a number, a word and a trailing space, e.g. "12 Main " matches but "12
            // Main" does not.
            if( fieldString.matches("((.)*(\\s))*([0-9])+(\\s)([a-zA-Z])+(\\s)")){
                SuggestionButton  temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.roadNames[i]);
                temp.setInsertText(ACDictionary.roadNames[i]);
                temp.setReplace(true);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }

            i++;
        }

        return count;

    }



    private int timeSuggestor(String word, int count, int startPos){

        if(count < 20){
            // Accepts an hour from 0 to 23 with an optional leading zero, e.g. "7", "07", "19";
            // "24" is rejected.
            if(word.matches("(1[012]|0?[1-9])")
                    || word.matches("([01]?[0-9]|2[0-3])")){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                // The symbol button appends without replacing, and the time entries below are
                // listed unfiltered once the hour matches.
                temp.setText("  " + ACDictionary.symbols[0] + "  ");
                temp.setInsertText(ACDictionary.symbols[0]);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);
                showSuggester(count);
                count++;

                int i = 0;
                while(i < ACDictionary.time.length && count < 20){
                    SuggestionButton temp1 = (SuggestionButton) findViewById(count + 500);
                    temp1.setText(" " + ACDictionary.time[i] + " ");
                    temp1.setInsertText(ACDictionary.time[i]);
                    temp1.setReplace(false);
                    temp1.setTextColor(Color.WHITE);
                    temp1.setReplaceStart(startPos);
                    showSuggester(count);
                    count++;

                    i++;
                }
            }
        }

        return count;
    }

    private int dateSuggestor(String word, int count, int startPos){

        if(count < 20){
            // Accepts a day, a month, day/month or month/day, e.g. "3", "31/12", "12/31".
            if(word.matches("(0?[1-9]|[12][0-9]|3[01])") || word.matches("(0?[1-9]|1[012])")
                    || word.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])")
                    || word.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])")){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText("  " + ACDictionary.symbols[1] + "  ");
                temp.setInsertText(ACDictionary.symbols[1]);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);

                Log.d("NoteEdit","in data suggestor count="+count);
                showSuggester(count);
                count++;
            }
        }


        // The date and month lists are offered by prefix even when the numeric check above fails.
        int i = 0;
        while(i < ACDictionary.date.length && count < 20){
            if( word.length() <= ACDictionary.date[i].length()
                    && word.equalsIgnoreCase(ACDictionary.date[i].substring(0, word.length()))){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.date[i]);
                temp.setInsertText(ACDictionary.date[i]);
                temp.setReplace(true);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }
            i++;
        }

        i=0;
        while(i < ACDictionary.month.length && count < 20){
            if( word.length() <= ACDictionary.month[i].length()
                    && word.equalsIgnoreCase(ACDictionary.month[i].substring(0, word.length()))){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.month[i]);
                temp.setInsertText(ACDictionary.month[i]);
                temp.setReplace(true);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }
            i++;
        }

        i = 0;
        while(i < ACDictionary.year.length && count < 20){
            // After a trailing slash the whole year is appended; the check does not depend on i,
            // so all years are offered or none.
            if(word.matches("(0?[1-9]|1[012])/") || word.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/")
                    || word.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/") ){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.year[i]);
                temp.setInsertText(ACDictionary.year[i]);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }else if(word.matches("(0?[1-9]|1[012])/2(0|(01))?")
                    || word.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/2(0|(01))?")
                    || word.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/2(0|(01))?") ){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.year[i]);
                String insertedText = ACDictionary.year[i];
                // Skips word.length() - j characters of the year, j being the last '/'. "3/20"
                // gives 4 - 1 = 3, so a four-character year inserts its last character; if the
                // skip would pass the year's length, the whole year is inserted.
                for(int j = word.length()-1; j >= 0; j--){
                    if(word.charAt(j) == '/'){
                        if(word.length() - j <= ACDictionary.year[i].length()){
                            insertedText = ACDictionary.year[i].substring(word.length() - j,  ACDictionary.year[i].length());
                        }
                        break;
                    }
                }
                temp.setInsertText(insertedText);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }

            i++;
        }

        return count;

    }

    /**
     * currentLinkSource must hold a UUID string; UUID.fromString throws IllegalArgumentException
     * otherwise, and neither catch below handles it.
     */
    private int internalLinkSuggestor(int count, String key, int startPos) {
        TopDocs docs;

        try {
            mySearcher searcher = new mySearcher();

        try {
            docs = searcher.performMultipleTermSearch(key, UUID.fromString(currentLinkSource));
            if (docs == null || docs.totalHits == 0) {
            	Log.d("searcher", "docs == null or hits == 0");
            	return count;
            }
            ScoreDoc[] hits = docs.scoreDocs;
            int docShown;
            // Hits examined are the free slots left against all hits, e.g. count 5 with 30 hits
            // examines 20 - 5 = 15; with 8 hits, 8 - 5 = 3. Hits failing the prefix test still use
            // up one of these.
            if (docs.totalHits > 20) {
                docShown = 20 - count;
            } else {
                docShown = docs.totalHits - count;
            }
            for (int i = 0; i < docShown; i++) {
                Document d = searcher.doc(hits[i].doc);
                // Stored values are joined by "__|_"; split takes a regex, so the pipe is escaped.
                // values[0] becomes the first line and the inserted text.
                String[] values = d.get("__VALUES_").split("__\\|_");
                //case insensitive
                if (values[0].toLowerCase().startsWith(key.toLowerCase())) {

                    String[] names = d.get("__NAMES_").split("__\\|_");

                    String firstLine = values[0];
                    String secondLine = "";

                    if (secondLine.equals("")) {
                        if (values.length > 1) {
                            // Uses the second field's name and value, so names needs as many
                            // entries as values.
                            secondLine += names[1] + ": " + values[1];
                        }

                    }
                    SuggestionButton b = (SuggestionButton) findViewById(500 + count);
                    b.setText(firstLine + "\n" + secondLine);
                    b.setTextColor(Color.WHITE);
                    b.setReplace(true);
                    b.setInsertText(firstLine);
                    // Start position, the literal "Zalbevik" and the item UUID, joined by "_spt_".
                    b.setExtraInfo(startPos + "_spt_" + "Zalbevik" + "_spt_" + d.get("__itemUUID_"));
                    b.setReplaceStart(startPos);

                    showSuggester(count);

                    count++;


                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
            return count;
        }
        } catch (IOException e) {
            // Failing to build the searcher or to read the index leaves count unchanged.
            e.printStackTrace();
            return count;
        }

        return count;
    }


}
