/*
 * Parses a single SELECT or EXEC statement with a hand-written tokenizer and a recursive-descent
 * parser. The constructor tokenizes the whole text first, then parses by walking pos through the
 * token list. A SELECT fills select and copies its WHERE equality conditions into parameters. An
 * EXEC fills procedure and parameters from its name = literal pairs. Any text the tokenizer can't
 * match, any trailing tokens and any other statement kind throw ProviderException.
 */
package PriviRo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed statement: SELECT * | item[, item] FROM [schema.]table [WHERE cond], or
 * EXEC[UTE] name [a = 'x'[, b = 'y']].
 */
public class SqlQuery {
  /**
   * Longer operators are listed before their one-character prefixes, so "<=" becomes one token.
   * Quoted strings keep '' inside them, and bracketed or double-quoted names stay whole. Every
   * token may be preceded by whitespace.
   */
  private static final Pattern TOKEN = Pattern.compile(
      "\\s*(?:('(?:[^']|'')*')|(\\[[^\\]]*\\])|(\"[^\"]*\")|(\\d+(?:\\.\\d+)?)|([A-Za-z_@#$][\\w@#$]*)|(<=|>=|<>|!=|\\|\\||[-=<>+*/(),.]))");

  private final List<String> tokens = new ArrayList<>();
  private int pos;
  private SelectStatement select;
  private String procedure;
  private final PropertyMap parameters = PropertyMap.caseInsensitive();

  public SqlQuery(String sql) throws ProviderException {
    Matcher m = TOKEN.matcher(sql);
    int end = 0;
    // Matching stops at the first gap the pattern cannot bridge. Whatever is left is reported by
    // the check below, so "SELECT a ~ b" fails near "~ b".
    while (m.find() && m.start() == end) {
      tokens.add(m.group().trim());
      end = m.end();
    }
    // Empty input yields no tokens and then fails with the "Only SELECT and EXEC" message.
    if (!sql.substring(end).trim().isEmpty()) {
      throw new ProviderException("Syntax error near: " + sql.substring(end).trim());
    }
    if (accept("SELECT")) {
      parseSelect();
    } else if (accept("EXEC") || accept("EXECUTE")) {
      procedure = name();
      // Commas between arguments are optional because accept is used, and each value must be a
      // literal, so "a = b" throws "Expected a value.".
      while (pos < tokens.size()) {
        String input = name();
        expect("=");
        parameters.set(input, literalValue(primary()));
        accept(",");
      }
    } else {
      throw new ProviderException("Only SELECT and EXEC statements are supported.");
    }
  }

  private void parseSelect() throws ProviderException {
    List<SelectColumn> columns = new ArrayList<>();
    do {
      // continue jumps straight to the while condition, so "*, Id" still reads the next item.
      if (accept("*")) {
        columns.add(new SelectColumn("*", null));
        continue;
      }
      Expression e = expression();
      String alias = null;
      // An alias follows AS, or follows directly when the next token is neither FROM nor a comma,
      // so "SELECT Id x FROM t" names Id x.
      if (accept("AS") || (pos < tokens.size() && !isKeyword(peek(), "FROM") && !peek().equals(","))) {
        alias = name();
      }
      // Each item is rebuilt with its alias. A bare literal such as 'x' is neither a column nor a
      // function nor a binary expression, so it throws.
      if (e instanceof FunctionColumn) {
        FunctionColumn f = (FunctionColumn) e;
        columns.add(new FunctionColumn(f.getName(), alias, f.getArguments(), f.getOptions()));
      } else if (e instanceof SelectColumn) {
        columns.add(new SelectColumn(((SelectColumn) e).getName(), alias));
      } else if (e instanceof BinaryExpression) {
        columns.add(new ExpressionColumn(e, alias));
      } else {
        throw new ProviderException("Unsupported select item.");
      }
    } while (accept(","));
    expect("FROM");
    String schema = null, table = name();
    if (accept(".")) {
      schema = table;
      table = name();
    }
    Criteria where = accept("WHERE") ? expression() : null;
    // Any token left after the WHERE is a syntax error.
    if (pos < tokens.size()) {
      throw new ProviderException("Syntax error near: " + peek());
    }
    select = new SelectStatement(columns, new QueryInfo(table, schema, null), where);
    // Each equality node of the WHERE becomes a parameter. For example, WHERE TableName = 'Tasks'
    // sets TableName to Tasks.
    for (FilterNode node : FilterNode.read(where)) {
      if (node.operator.equals("=")) {
        parameters.set(node.column, node.value);
      }
    }
  }

  public boolean isProcedure() {
    return procedure != null;
  }

  public String getProcedureName() {
    return procedure;
  }

  public SelectStatement getStatement() {
    return select;
  }

  public SelectStatement getSelect() {
    return select;
  }

  /** The inputs: the EXEC arguments, or the equality conditions of the WHERE. */
  public PropertyMap getParameters() {
    return parameters;
  }

  private String peek() {
    // Returns "" past the end, so the keyword checks simply fail there instead of throwing.
    return pos < tokens.size() ? tokens.get(pos) : "";
  }

  private static boolean isKeyword(String token, String keyword) {
    return token.equalsIgnoreCase(keyword);
  }

  private boolean accept(String token) {
    if (isKeyword(peek(), token)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String token) throws ProviderException {
    if (!accept(token)) {
      throw new ProviderException("Expected " + token + " near: " + peek());
    }
  }

  private String name() throws ProviderException {
    String t = peek();
    // Accepts tokens starting with a letter, _, @, #, $, [ or a double quote. Bracket and quote
    // delimiters are stripped, so [My Col] gives My Col.
    if (t.isEmpty() || !(Character.isLetter(t.charAt(0)) || "_@#$[\"".indexOf(t.charAt(0)) >= 0)) {
      throw new ProviderException("Expected a name near: " + t);
    }
    pos++;
    return t.charAt(0) == '[' || t.charAt(0) == '"' ? t.substring(1, t.length() - 1) : t;
  }

  private static String literalValue(Expression e) throws ProviderException {
    if (!(e instanceof Literal)) {
      throw new ProviderException("Expected a value.");
    }
    return ((Literal) e).getValue();
  }

  /**
   * Precedence runs from loosest to tightest: OR, AND, NOT, comparison, + - ||, * /, then primary.
   * Each loop builds left-associative trees, so a - b - c is (a - b) - c.
   */
  private Expression expression() throws ProviderException {
    Expression e = and();
    while (accept("OR")) {
      e = new BinaryExpression("OR", e, and());
    }
    return e;
  }

  private Expression and() throws ProviderException {
    Expression e = not();
    while (accept("AND")) {
      e = new BinaryExpression("AND", e, not());
    }
    return e;
  }

  private Expression not() throws ProviderException {
    // NOT is stored with a null left side.
    return accept("NOT") ? new BinaryExpression("NOT", null, not()) : comparison();
  }

  private Expression comparison() throws ProviderException {
    Expression e = additive();
    // At most one comparison per level, so "a = b = c" leaves "= c" unparsed and fails at the end
    // check.
    String t = peek().toUpperCase();
    if (List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(t)) {
      pos++;
      return new BinaryExpression(t, e, additive());
    }
    if (accept("IS")) {
      String op = accept("NOT") ? "IS NOT" : "IS";
      expect("NULL");
      // IS [NOT] NULL keeps a null right side.
      return new BinaryExpression(op, e, null);
    }
    // NOT seen here belongs to NOT IN or NOT LIKE. A leading NOT was already taken by not(), so
    // "NOT x IN (...)" parses as NOT(x IN (...)).
    String prefix = accept("NOT") ? "NOT " : "";
    if (accept("IN")) {
      expect("(");
      ExpressionList list = new ExpressionList();
      do {
        list.add(expression());
      } while (accept(","));
      expect(")");
      return new BinaryExpression(prefix + "IN", e, list);
    }
    if (accept("LIKE")) {
      return new BinaryExpression(prefix + "LIKE", e, additive());
    }
    if (!prefix.isEmpty()) {
      throw new ProviderException("Expected IN or LIKE near: " + peek());
    }
    return e;
  }

  private Expression additive() throws ProviderException {
    Expression e = multiplicative();
    while (peek().equals("+") || peek().equals("-") || peek().equals("||")) {
      e = new BinaryExpression(tokens.get(pos++), e, multiplicative());
    }
    return e;
  }

  private Expression multiplicative() throws ProviderException {
    Expression e = primary();
    while (peek().equals("*") || peek().equals("/")) {
      e = new BinaryExpression(tokens.get(pos++), e, primary());
    }
    return e;
  }

  private Expression primary() throws ProviderException {
    String t = peek();
    if (t.startsWith("'")) {
      pos++;
      // Strips the outer quotes and turns each doubled quote back into one, so 'it''s' gives it's.
      return new Literal(LiteralType.STRING, t.substring(1, t.length() - 1).replace("''", "'"));
    }
    if (!t.isEmpty() && Character.isDigit(t.charAt(0))) {
      pos++;
      // Numbers keep their text.
      return new Literal(LiteralType.NUMBER, t);
    }
    if (accept("(")) {
      Expression e = expression();
      expect(")");
      return e;
    }
    String name = name();
    // A name followed by "(" is a function call, and "f()" gives an empty argument list.
    if (!accept("(")) {
      return new SelectColumn(name, null);
    }
    ExpressionList args = new ExpressionList();
    if (!accept(")")) {
      do {
        args.add(expression());
      } while (accept(","));
      expect(")");
    }
    return new FunctionColumn(name, args);
  }
}
