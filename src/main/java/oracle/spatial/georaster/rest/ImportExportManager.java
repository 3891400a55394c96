/*
 * Keeps a single process-wide registry of raster import and export jobs and runs them in the
 * background. Callers add a task through one of the add methods, which returns the task's id. They
 * then poll getTaskStatus or listTasks with that id until the task reports FINISHED, and
 * removeTask then takes it out of the registry. The map of tasks and the lazily created executor
 * are shared state, guarded by this object's monitor in the add and remove paths. listTasks also
 * drops tasks that finished more than TIMEOUT_MILLIS ago.
 */
package oracle.spatial.georaster.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImportExportManager {
    private static ImportExportManager instance;
    private ThreadPoolExecutor executor;
    /**
     * Keyed by task id, which is the task's creation time in milliseconds.
     */
    private Map<Long, ImportExportTask> tasks = new HashMap<>();
    private static final long TIMEOUT_MILLIS = 180000;

    /**
     * Lazily creates the one instance. The method is synchronized so that concurrent first calls
     * cannot create two.
     */
    public static synchronized ImportExportManager getInstance() {
        if (instance == null) {
            instance = new ImportExportManager();
        }
        return instance;
    }

    /**
     * The task is registered before it is submitted, so its id can be queried as soon as it is
     * returned. tableName and columnName are only used by the task when a create option starts
     * with INSERT.
     */
    public synchronized long addImportTask(String datasource, String tableName,
                                           String columnName, String rdt, int rid,
                                           String fileName, List<String> coList) {
        ImportExportTask task = new ImportExportTask(ImportExportTask.Type.IMPORT,
                                                     datasource, tableName, columnName,
                                                     rdt, rid, null, fileName, coList);
        this.tasks.put(task.getId(), task);
        // The executor is created on the first submitted task rather than at construction.
        if (executor == null) {
            executor = createExecutor();
        }
        executor.execute(task);
        return task.getId();
    }

    public synchronized long addExportTask(String datasource,
                                           String rdt, int rid,
                                           String outputFormat,
                                           String fileName, List<String> coList) {
        ImportExportTask task = new ImportExportTask(ImportExportTask.Type.EXPORT,
                                                     datasource, rdt, rid, outputFormat,
                                                     fileName, coList);
        this.tasks.put(task.getId(), task);
        if (executor == null) {
            executor = createExecutor();
        }
        executor.execute(task);
        return task.getId();
    }

    /**
     * Builds a pool with up to 3 threads, a core size of 0 and an unbounded FIFO queue. Every
     * worker thread is named after the task class. The two hooks only delegate to the default
     * behaviour.
     */
    private static ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 3, 0L,
                                   TimeUnit.MINUTES,
                                   new LinkedBlockingQueue<Runnable>(),
                                   new ThreadFactory() {
                                       @Override
                                       public Thread newThread(Runnable r) {
                                           return new Thread(r, ImportExportTask.class.getSimpleName());
                                       }
                                   }) {
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);
                }

                @Override
                protected void beforeExecute(Thread t, Runnable r) {
                    super.beforeExecute(t, r);
                }
            };
        return executor;
    }

    /**
     * Only a FINISHED task can be removed. An unknown id, or a task that is created or still
     * running, raises a RuntimeException and the map is left unchanged.
     */
    public synchronized ImportExportTask removeTask(long taskId) {
        ImportExportTask task = tasks.get(taskId);
        if (task == null) throw new RuntimeException("Task does not exist");
        if (task.getStatus() == ImportExportTask.Status.FINISHED) {
            tasks.remove(taskId);
            return task;
        } else throw new RuntimeException("Task has not finished");
    }

    /**
     * Appends comma-separated brief JSON objects to buff, without brackets. It copies the values
     * under the lock, so the map can change while the copy is written out.
     */
    public void listTasks(StringBuilder buff, String baseUrl) {
        List<ImportExportTask> values = null;

        synchronized (this) {
            values = new ArrayList<>(tasks.values());
        }
        int l = buff.length();
        // A task counts as expired when it ended more than 180000 ms, three minutes, before now.
        // An endTime of 0 means the task has not ended, so it never expires.
        long to = System.currentTimeMillis() - TIMEOUT_MILLIS;
        for (ImportExportTask task : values) {
            if (task.getTaskEndTime() > 0 && task.getTaskEndTime() < to) {
                synchronized (this) {
                    tasks.remove(task.getId());
                }
            } else
                buff.append(task.JSONBrief(baseUrl)).append(",");
        }
        // Removes only the trailing comma this call added. l marks where this call started, so
        // text already in buff is kept and nothing is removed when no task was appended.
        if (l != buff.length())
            buff.deleteCharAt(buff.length() - 1);
    }

    /**
     * Returns the full JSON status of a task, or throws TaskException for an id that is not in the
     * map, for example one already removed or expired.
     */
    public String getTaskStatus(long id) throws TaskException {
        ImportExportTask task = tasks.get(id);
        if (task == null) {
            throw new TaskException("task not found");
        }
        return task.JSON();
    }

    public static class TaskException extends Exception {
        public TaskException(String msg) {
            super(msg);
        }
    }
}
