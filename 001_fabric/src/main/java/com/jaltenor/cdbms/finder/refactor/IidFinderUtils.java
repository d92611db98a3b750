package com.jaltenor.cdbms.finder.refactor;

import com.jaltenor.cdbms.finder.FinderHelper;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.internalDb.InternalDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Finder checks made during a sync.
 */
public final class IidFinderUtils {

    private IidFinderUtils() {
    }

    /**
     * True when the finder marks the attached instance as not yet synced, judged on its root table.
     */
    public static boolean finderFirstSync(Connection connection, String luName, String rootTable) {
        return FinderHelper.usesFinder(luName) && finderMarksFirstSync(connection, luName, rootTable);
    }

    /**
     * False when the instance is black-listed by the finder; {@code enabled} is whether the LU uses the finder
     * (an LU without it has no black list).
     */
    public static boolean validateInstance(String luName, boolean enabled, String iid) {
        return !enabled || notBlackListed(luName, iid);
    }

    /**
     * An attached instance whose root table has no row was made by the finder (a delta reached it before its
     * first sync), not by a sync.
     */
    private static boolean finderMarksFirstSync(Connection connection, String luName, String rootTable) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM \"" + luName + "\".\"" + rootTable + "\" LIMIT 1");
             ResultSet rs = statement.executeQuery()) {
            return !rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(String.format("Failed to read the root table %s.%s: %s", luName, rootTable, e.getMessage()), e);
        }
    }

    /**
     * Not in the finder's black list (the system DB table iidf_blacklist).
     */
    private static boolean notBlackListed(String luName, String iid) {
        return InternalDb.instance.execute("SELECT 1 AS one FROM " + ClusterUtil.getCdbmsKeyspace() + ".iidf_blacklist WHERE lu = ? AND iid = ?",
                List.of(luName, iid)).first().isEmpty();
    }
}
