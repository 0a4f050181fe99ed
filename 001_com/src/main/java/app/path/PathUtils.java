/*
 * Computes the path of one path relative to a base, after normalizing both. It rejects a base that
 * climbs with leading .. segments that the target does not climb the same way. It strips a
 * trailing separator from the result. When the base normalizes to the empty path, the normalized
 * target is returned as it is.
 */
package app.path;

import java.nio.file.Path;
import java.nio.file.Paths;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * 与路径相关的实用方法
 */
public final class PathUtils {
    @NotNull
    public static final PathUtils INSTANCE = new PathUtils();
    @NotNull
    public final Path relativize(@NotNull Path path, @NotNull Path base) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(base, "base");
        Path rn = base.normalize();
        Path n = path.normalize();
        Path relative = rn.relativize(n);
        // Walks the shared leading segments while the base's are ..; for example, base ../a with
        // target b throws, because b does not also start with ...
        int compareLen = Math.min(rn.getNameCount(), n.getNameCount());
        for (int i = 0; i < compareLen; i++) {
            if ((!Intrinsics.areEqual(rn.getName(i), PARENT_PATH))) {
                break;
            }
            if ((!Intrinsics.areEqual(n.getName(i), PARENT_PATH))) {
                throw new IllegalArgumentException("Unable to compute relative path");
            }
        }
        Path r;
        // An empty base with a different target takes the else branch and returns n; every other
        // case uses the relativized path.
        if (Intrinsics.areEqual(n, rn) || !Intrinsics.areEqual(rn, EMPTY_PATH)) {
            String compStr = relative.toString();
            String sep = relative.getFileSystem().getSeparator();
            Intrinsics.checkNotNullExpressionValue(sep, "rn.fileSystem.separator");
            // A trailing separator is removed by rebuilding the path from its text, shortened by
            // the separator's length.
            if ((StringsKt.endsWith(compStr, sep, false))) {
                r = relative.getFileSystem().getPath(StringsKt.dropLast(compStr, relative.getFileSystem().getSeparator().length()), new String[0]);
            } else {
                r = relative;
            }
        } else {
            r = n;
        }
        Intrinsics.checkNotNullExpressionValue(r, "r");
        return r;
    }

    public static final Path EMPTY_PATH = Paths.get("", new String[0]);
    public static final Path PARENT_PATH = Paths.get("..", new String[0]);
}
