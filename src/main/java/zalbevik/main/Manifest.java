package zalbevik.main;

/**
 * Holds the Maps receive permission name
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Other code reads this string as Manifest.permission.MAPS_RECEIVE.
         */
        public static final String MAPS_RECEIVE = "com.example.mapdemo.permission.MAPS_RECEIVE";
    }
}
