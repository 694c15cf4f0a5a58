// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.plugin.ImportLogger (written from this project's calls).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the messages of an import per source row (start index); {@link #fail()} marks the row last logged as failed.
 */
public class ImportLogger {

    private final Map<Integer, List<ImportLog>> logs = new LinkedHashMap<>();
    private final Set<Integer> failedRows = new LinkedHashSet<>();
    private Integer lastRow;

    public ImportLogger log(int rowIndex, String message) {
        return logAll(rowIndex, List.of(new ImportLog(message)));
    }

    public ImportLogger logAll(int rowIndex, List<ImportLog> rowLogs) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).addAll(rowLogs);
        lastRow = rowIndex;
        return this;
    }

    public ImportLogger fail() {
        if (lastRow != null) {
            failedRows.add(lastRow);
        }
        return this;
    }

    /** Messages by row start index, in the order they were logged. */
    public Map<Integer, List<ImportLog>> getLogs() {
        return logs;
    }

    /** Start indexes of the rows marked as failed. */
    public Set<Integer> getFailedRows() {
        return failedRows;
    }

    /** One message of an import row. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
