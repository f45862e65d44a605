/*
 * Builds one database session over the given SQLiteDatabase that owns one DAO each for recently
 * launched apps, downloads and sessions. For each DAO the constructor copies its configuration and
 * gives the copy an identity scope of the requested type. It then creates the DAO and registers it
 * under its entity class, so the base session can route calls made with an entity to it.
 */
package tv.teldelio.home.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig recentlyLaunchedDaoConfig;
    private final DaoConfig downloadDaoConfig;
    private final DaoConfig sessionsDaoConfig;

    private final RecentlyLaunchedDao recentlyLaunchedDao;
    private final DownloadDao downloadDao;
    private final SessionsDao sessionsDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the shared map entry. If the map
        // has no entry for the class, get returns null and the clone call throws
        // NullPointerException.
        recentlyLaunchedDaoConfig = daoConfigMap.get(RecentlyLaunchedDao.class).clone();
        recentlyLaunchedDaoConfig.initIdentityScope(type);

        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);

        sessionsDaoConfig = daoConfigMap.get(SessionsDao.class).clone();
        sessionsDaoConfig.initIdentityScope(type);

        recentlyLaunchedDao = new RecentlyLaunchedDao(recentlyLaunchedDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);
        sessionsDao = new SessionsDao(sessionsDaoConfig, this);

        registerDao(RecentlyLaunched.class, recentlyLaunchedDao);
        registerDao(Download.class, downloadDao);
        registerDao(Sessions.class, sessionsDao);
    }
    
    /**
     * Drops the cached entities from all three identity scopes, so later loads read their rows
     * from the database again.
     */
    public void clear() {
        recentlyLaunchedDaoConfig.getIdentityScope().clear();
        downloadDaoConfig.getIdentityScope().clear();
        sessionsDaoConfig.getIdentityScope().clear();
    }

    public RecentlyLaunchedDao getRecentlyLaunchedDao() {
        return recentlyLaunchedDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public SessionsDao getSessionsDao() {
        return sessionsDao;
    }

}
