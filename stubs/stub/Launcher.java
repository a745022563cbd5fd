// Stand-in for the host platform: loads a settings file (stubs/host.properties, or the second
// argument) into the system properties that -D has not set, sets the RequestContext of its tenant
// and account, and runs one job: upgrade, index or archive.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.business.ArchiveTask;
import kd.bos.log.business.IndexCreateTask;
import kd.bos.log.servicehelper.EsUpgradeServicePlugin;

public class Launcher {
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args.length > 1 ? args[1] : "stubs/host.properties"))) {
            settings.load(in);
        }
        settings.forEach((key, value) -> System.getProperties().putIfAbsent(key, value));
        RequestContext.set(new RequestContext(System.getProperty("tenant.id"), System.getProperty("account.id")));
        try {
            run(args[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    public static void run(String job) throws IOException {
        if ("upgrade".equals(job)) {
            // The platform's upgrade runs its SQL before it calls the plug-ins.
            try (InputStream sql = Launcher.class.getResourceAsStream("/log-schema.sql")) {
                DB.execute(DBRoute.log, new String(sql.readAllBytes(), StandardCharsets.UTF_8), new Object[0]);
            }
            System.out.println(new EsUpgradeServicePlugin().afterExecuteSqlWithResult(null, null, null, "log-schema.sql"));
        } else if ("index".equals(job)) {
            new IndexCreateTask().execute(RequestContext.get(), new HashMap<>());
        } else if ("archive".equals(job)) {
            new ArchiveTask().execute(RequestContext.get(), new HashMap<>());
        } else {
            throw new IllegalArgumentException("job: upgrade, index or archive");
        }
    }
}
