package zalbevik.main;

import java.util.ArrayList;
import java.util.UUID;

public class ListObject {
/* 
 * Holds the identification number, title, body, format suggestions and sort type of a list.
 */

private UUID listId;
private String title;
private String body;
private ArrayList<ItemFormat>  formatSuggestions;
private int sortType;
/**
 * Constructor for a list, sets all of the private fields of the object to the ones that
 * were pass in
 * @param listId - Unique ID of the list
 * @param t - Title of the list
 * @param body - Body text of the list
 * @param formats - Array of the format suggestions for the list
 * @param sortType - Sort type of the list
 */
public ListObject(UUID listId, String t, String body, ArrayList<ItemFormat> formats, int sortType){
	// No argument is checked; nulls are stored as given.
	this.listId=listId;
	title=t;
	this.body=body;
	// The caller's list is kept by reference, so later changes made through formats show up here.
	formatSuggestions=formats;
	this.sortType=sortType;
}
/**
 * Returns the ListId of the current list
 * @return the ListID
 */
public UUID getListId(){
	return listId;
}

/**
 * Returns the title of the current list
 * @return the title of the list
 */
public String getTitle(){
	return title;
}

/**
 * Returns the body text of the current list
 * @return the body of the list
 */
public String getBody(){
	return body;
}

/**
 * Returns the array of the format suggestions
 * for the items in the list
 * @return -the array of the format suggestions
 */
public ArrayList<ItemFormat> getFormatSuggestions(){
	// Returns the stored list itself, so callers can change it in place.
	return formatSuggestions;
}

/**
 * Set the id of the list
 * @param id has the Identification number of the List.
 */
public void setListId(UUID id){
	this.listId=id;
}

public void setTitle(String s){
	// Unlike setBody, a null title throws NullPointerException here because substring(0)
	// dereferences s.
	this.title=s.substring(0);
}

public void setBody(String body){
	this.body=body;
}

public void setFormatSuggestions(ArrayList<ItemFormat>  formatSuggestions){
	this.formatSuggestions=formatSuggestions;
}

public void setSortType(int i) {
	this.sortType=i;
}

public int getSortType(){
	return sortType;
	
}

}
