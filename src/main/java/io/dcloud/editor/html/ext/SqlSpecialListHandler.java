/*
 * Proposes a fixed list of SQL keywords and keyword pairs, such as SELECT and ORDER BY, as KEYWORD
 * completions.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * SQL keywords, for SQL statements in strings.
 */
public class SqlSpecialListHandler extends ValuesSpecialListHandler {

	public SqlSpecialListHandler() {
		super(Completion.Type.KEYWORD, "SELECT", "FROM", "WHERE", "INSERT INTO", "VALUES", "UPDATE", "SET",
				"DELETE FROM", "CREATE TABLE", "DROP TABLE", "ORDER BY", "GROUP BY", "LIMIT");
	}
}
