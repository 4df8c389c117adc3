/*
 * Orders File objects by last-modified time, oldest first. One INSTANCE is enough because the
 * comparator holds no state.
 */
package app.dialer;

import java.io.File;
import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class FileComparator implements Comparator {
    public static final FileComparator INSTANCE = new FileComparator();

    @Override
    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        Intrinsics.checkNotNullParameter(file1, "o1");
        Intrinsics.checkNotNullParameter(file2, "o2");
        // Comparing explicitly instead of subtracting timestamps avoids overflow when a long
        // difference is narrowed to int.
        return file1.lastModified() > file2.lastModified() ? 1 : file1.lastModified() < file2.lastModified() ? -1 : 0;
    }
}
