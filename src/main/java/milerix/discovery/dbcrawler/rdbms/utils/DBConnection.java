package milerix.discovery.dbcrawler.rdbms.utils;

/** A connection to a source database. The query generation opens none and passes null. */
public class DBConnection {}
