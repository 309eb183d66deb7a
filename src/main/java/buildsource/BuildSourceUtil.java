package buildsource;

/** The build source resolved from R.string.BUILDSOURCE_NAME (1 bundled, 2 play, 3 store); 0 until resolved. */
public final class BuildSourceUtil {
    public static int cachedSource;

    private BuildSourceUtil() {
    }
}
