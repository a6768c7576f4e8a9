package in.locomotion.plugins.login;

public final class Manifest {
	public static final class permission {
	    /**
	     * Full permission name, qualified by the com.tellenia.androidunitytgamesdk package.
	     */
	    public static final String C2D_MESSAGE = "com.tellenia.androidunitytgamesdk.permission.C2D_MESSAGE";
	}
}
