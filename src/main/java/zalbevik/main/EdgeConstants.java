/*
 * Builds the app's storage paths under the SD card root. They are interface constants that call
 * SD_Card.Get_SD_Card_Path(), so they are worked out once, when the interface is first
 * initialized, and a card path that changes later does not show in them.
 */
package zalbevik.main;

/**
 * This contains constants for the various data/ File paths used across the app.
 */
public interface EdgeConstants {

    /**
     * The data loader also joins this name directly to the card path to place backupAll.xls in the
     * main folder.
     */
    public static final String EDGE_SDCARD_DIRECTORY_NAME = "edge_dir";
    public static final String DIR_PATH_SDCARD_EDGE_MAIN = SD_Card.Get_SD_Card_Path()
            + "/"
            + EDGE_SDCARD_DIRECTORY_NAME
            + "/";
    public static final String DB_BACKUP_DIRECTORY = DIR_PATH_SDCARD_EDGE_MAIN
            + "/backup/";
    public static final String LUCENE_INDEX_DIRECTORY = DIR_PATH_SDCARD_EDGE_MAIN
            + "/luceneindex/";
    public static final String PLUGIN_DIRECTORY = DIR_PATH_SDCARD_EDGE_MAIN
            + "/zalbevik_plugins/";
    public static final String DB_DIRECTORY = DIR_PATH_SDCARD_EDGE_MAIN
            + "/database/";
    public static final String ICONS_DIRECTORY = DIR_PATH_SDCARD_EDGE_MAIN
            + "/icons";
    /**
     * This is a sibling of the main folder, named with a _backup suffix, and not a subfolder like
     * DB_BACKUP_DIRECTORY.
     */
    public static final String DIR_PATH_SDCARD_EDGE_BACKUP = SD_Card
            .Get_SD_Card_Path() + "/" + EDGE_SDCARD_DIRECTORY_NAME + "_backup";

    public static final String CAMERA_THUMBNAIL_DIRECTORY = SD_Card
            .Get_SD_Card_Path() + "/" + EDGE_SDCARD_DIRECTORY_NAME + "/camera/thumbnails";

    /**
     * Name of the All Fields View
     */
    public static final String VIEWMAP_ALL_FIELDS_VIEW = "All Fields View";
}
