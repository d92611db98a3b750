package com.jaltenor.cdbms.lut;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.mtable.MTable;
import com.jaltenor.fabric.common.mtable.MTables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deploys MTables (lookup tables) from CSV files and tracks which LU deployed which (the owner is
 * kept as the MTable's extra info).
 */
public final class MTableDeployUtil {

    private MTableDeployUtil() {
    }

    /**
     * Loads every CSV file of the folder as an MTable named after the file, registered under the
     * given owner: the first line holds the column names; values are text, "" quotes a field.
     */
    public static void initMTableFromCsv(File folder, String owner) {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));
        for (File f : files == null ? new File[0] : files) {
            List<String> lines = Util.rte(() -> Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            if (lines.isEmpty()) {
                continue;
            }
            List<Object[]> rows = new ArrayList<>();
            lines.stream().skip(1).filter(l -> !l.isEmpty()).forEach(l -> rows.add(csv(l)));
            MTables.create(f.getName().substring(0, f.getName().length() - 4), csv(lines.get(0)), rows, owner);
        }
    }

    private static String[] csv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(String[]::new);
    }

    /** The names of the MTables the LU deployed. */
    public static Collection<String> getLuMtables(String luName) {
        return MTables.getAll().stream().filter(m -> luName.equals(m.moreInfo())).map(MTable::getName).toList();
    }

    public static void cleanMtables(Collection<String> mtables) {
        mtables.forEach(MTables::remove);
    }
}
