package app.path;

import java.nio.file.Path;
import java.nio.file.Paths;

import mi.l0_2;

import org.jetbrains.annotations.NotNull;

import wi.b0_2;
import wi.e0_2;

/**
 * 与路径相关的实用方法
 */
public final class PathUtils {
    @NotNull
    public static final PathUtils INSTANCE = new PathUtils();
    @NotNull
    public final Path relativize(@NotNull Path path, @NotNull Path base) {
        l0_2.p(path, "path");
        l0_2.p(base, "base");
        // Normalizing first keeps "." and "x/.." segments out of the result.
        Path rn = base.normalize();
        Path n = path.normalize();
        Path relative = rn.relativize(n);
        int compareLen = Math.min(rn.getNameCount(), n.getNameCount());
        // Checks the leading names both paths have in common. A path that cannot be expressed
        // against base makes it throw IllegalArgumentException.
        for (int i = 0; i < compareLen; i++) {
            if ((!l0_2.g(rn.getName(i), PARENT_PATH))) {
                break;
            }
            if ((!l0_2.g(n.getName(i), PARENT_PATH))) {
                throw new IllegalArgumentException("Unable to compute relative path");
            }
        }
        Path r;
        if (l0_2.g(n, rn) || !l0_2.g(rn, EMPTY_PATH)) {
            String compStr = relative.toString();
            String sep = relative.getFileSystem().getSeparator();
            l0_2.o(sep, "rn.fileSystem.separator");
            if ((b0_2.J1(compStr, sep, false, 2, (Object) null))) {
                r = relative.getFileSystem().getPath(e0_2.w6(compStr, relative.getFileSystem().getSeparator().length()), new String[0]);
            } else {
                r = relative;
            }
        } else {
            r = n;
        }
        l0_2.o(r, "r");
        return r;
    }

    /**
     * Constants compared against in relativize. PARENT_PATH is the single ".." name.
     */
    public static final Path EMPTY_PATH = Paths.get("", new String[0]);
    public static final Path PARENT_PATH = Paths.get("..", new String[0]);
}
