/*
 * Fluent builder for a CREATE TABLE statement. Columns are added in order, each made by the
 * INTEGER or TEXT factory and optionally marked primary key, autoincrement or not null. build
 * joins their definitions with commas inside parentheses after the table name. Names go in
 * unquoted and unescaped, so they must be valid SQL identifiers.
 */
package me.vallavel.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the CREATE TABLE statement of a table from its columns.
 */
public class TableBuilder {

    private final String mName;
    private final List<Column> mColumns = new ArrayList<>();

    public TableBuilder(String name) {
        mName = name;
    }

    public TableBuilder addColumn(Column column) {
        mColumns.add(column);
        return this;
    }

    public String build() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(mName).append(" (");
        for (int i = 0; i < mColumns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(mColumns.get(i).build());
        }
        // Example: table t with int column _id, set primary key and autoincrement, and text column
        // title, set not null, builds "CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT,
        // title TEXT NOT NULL)". With no columns the result is "CREATE TABLE t ()", which SQLite
        // rejects.
        return sql.append(")").toString();
    }

    public static class Column {

        private final String mName;
        private final String mType;
        private boolean mPrimaryKey;
        private boolean mAutoincrement;
        private boolean mNotNull;

        private Column(String name, String type) {
            mName = name;
            mType = type;
        }

        public static Column createIntColumn(String name) {
            return new Column(name, "INTEGER");
        }

        public static Column createTextColumn(String name) {
            return new Column(name, "TEXT");
        }

        public Column setPrimaryKey() {
            mPrimaryKey = true;
            return this;
        }

        public Column setAutoincrement() {
            mAutoincrement = true;
            return this;
        }

        public Column setNotNull() {
            mNotNull = true;
            return this;
        }

        /**
         * Modifiers always come out in this fixed order, whatever order the setters ran in; SQLite
         * accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY column.
         */
        String build() {
            return mName + " " + mType
                    + (mPrimaryKey ? " PRIMARY KEY" : "")
                    + (mAutoincrement ? " AUTOINCREMENT" : "")
                    + (mNotNull ? " NOT NULL" : "");
        }
    }
}
