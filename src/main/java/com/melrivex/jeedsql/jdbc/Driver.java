/*
 * JDBC driver that accepts URLs of the form jdbc:jeedsql:<x>:<rest>, opens the real connection
 * through the target database's own driver, and returns it wrapped by Wrapper with SQL translation
 * turned on. The class registers itself with DriverManager when loaded. connect first works out
 * which driver class to load, either named in the URL or found by prefix in the mappings table. It
 * loads that class so the class can register itself, then asks DriverManager for the real
 * connection.
 */
package com.melrivex.jeedsql.jdbc;

import com.melrivex.jeedsql.exception.JsqlException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JeedSQL驱动
 */
public class Driver implements java.sql.Driver {

    /**
     * Pairs a native URL prefix with the driver class to load for it.
     */
    private static class Mapping {
        private String urlPrefix;
        private String driverClassName;

        public Mapping(String urlPrefix, String driverClassName) {
            this.urlPrefix = urlPrefix;
            this.driverClassName = driverClassName;
        }
    }

    /**
     * Group 1 is the segment after jdbc:jeedsql: up to the next colon, and group 2 is everything
     * after that.
     */
    private static final Pattern urlPattern = Pattern.compile("^jdbc:jeedsql:([^:]+):(.+)$");

    /**
     * Searched in order; the first matching prefix wins.
     */
    private static final Mapping[] mappings = new Mapping[] {
    new Mapping("jdbc:jtds:sqlserver:", "net.sourceforge.jtds.jdbc.Driver"),
            new Mapping("jdbc:sqlserver:", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
            new Mapping("jdbc:postgresql:", "org.postgresql.Driver"),
            new Mapping("jdbc:mariadb:", "org.mariadb.jdbc.Driver"),
            new Mapping("jdbc:mysql:", "com.mysql.jdbc.Driver"),
            new Mapping("jdbc:oracle:", "oracle.jdbc.driver.OracleDriver"),
            new Mapping("jdbc:db2:", "com.ibm.db2.jcc.DB2Driver"),
            new Mapping("jdbc:h2:", "org.h2.Driver")
    };

    /**
     * 注册JeedSQL驱动
     */
    static {
        try {
            // Loading the class registers one instance; a failure surfaces as an unchecked
            // JsqlException from class initialisation.
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new JsqlException("Failed to register JeedSQL driver", e);
        }
    }

    /**
     * 取得ＵＲＬ对应的驱动类名
     * @param rawUrl 连接URL
     * @return 驱动类名
     */
    public static String getDriverClassName(String rawUrl) {
        // Returns null when no prefix matches; e.g. jdbc:h2:mem:x gives org.h2.Driver.
        for (Mapping mapping : mappings) {
            if (rawUrl.startsWith(mapping.urlPrefix)) {
                return mapping.driverClassName;
            }
        }
        return null;
    }

    /**
     * 判断给定的URL是否处理
     * @param url 待验证URL
     * @return 是否
     */
    public boolean acceptsURL(String url) throws SQLException {
        // Any URL of the jeedsql form is accepted without checking that its target driver can be
        // resolved.
        return urlPattern.matcher(url).find();
    }

    /**
     * 连接对应的特定数据库服务器
     * @param url 连接URL
     * @param info 连接参数
     * @return 具体的连接
     */
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = urlPattern.matcher(url);
        // Returning null for a foreign URL follows the java.sql.Driver contract and lets
        // DriverManager try other drivers.
        if (!matcher.matches()) {
            return null;
        }

        String driver = matcher.group(1);
        String rawUrl = matcher.group(2);

        // jdbc:jeedsql:org.h2.Driver:jdbc:h2:mem:x names the class in group 1 and keeps group 2 as
        // the URL. jdbc:jeedsql:h2:mem:x is rewritten by replacing jdbc:jeedsql with jdbc, giving
        // jdbc:h2:mem:x, whose class is then looked up.
        if (!rawUrl.startsWith("jdbc:")) {// JeedSQL URL的第二组值为JeedSQL专有的简化形式
            rawUrl = url.replaceAll("^jdbc:\\w+", "jdbc");

            driver = getDriverClassName(rawUrl);
            if (driver == null) {
                throw new SQLException("URL '" + rawUrl + "' cannot be recognized.");
            }
        }

        // Loading the class lets the real driver register itself, so the getConnection call below
        // can find it.
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("Driver class '" + driver + "' not found");
        }

        // DriverManager picks the real driver by the native URL; info is passed on unchanged.
        Connection cn = DriverManager.getConnection(rawUrl, info);
        return Wrapper.wrapConnection(cn, true);
    }

    /**
     * 取得JDBC主版本号
     * @return 版本号
     */
    public int getMajorVersion() {
        // Reports version 1.0; jdbcCompliant reports false and no optional properties are listed.
        return 1;
    }

    /**
     * 取得JDBC次版本号
     * @return 版本号
     */
    public int getMinorVersion() {
        return 0;
    }

    /**
     * 取得可选属性列表
     * @param url 连接ＵＲＬ
     * @param info 连接属性
     * @return 属性列表
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    /**
     * 是否支持JDBC规约
     * @return 是否
     */
    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * 获取上级Logger对象
     * @return Logger
     * @throws SQLFeatureNotSupportedException
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("JeedSQL driver does not support getParentLogger() method.");
    }
}
