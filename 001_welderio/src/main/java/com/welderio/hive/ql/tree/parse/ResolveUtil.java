/*
 * Flattens Hive ASTs into post-order token lists and rewrites them into table-qualified column
 * expressions against a CriteriaBean. getReplaceTree copies the tree under a synthetic "root"
 * node, pushes each NOT into its operands and folds unary signs. getWhereConditionPostOrderTree
 * flattens that copy without NOT tokens. getColumnXpr then strips wrapper tokens, replaces aliases
 * and qualifies column names.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.ResolveSymbolConstant;
import com.welderio.filter.FilterTokenConvert;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.validation.ValidateRegExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.Tree;

public class ResolveUtil
{
  /**
   * Token sets read per instance; negateCondition uses them to choose how to negate a node.
   */
  private List<String> logicalTokens = ResolveSymbolConstant.getLogicalToken();
  private List<String> relationalTokens = ResolveSymbolConstant.getRelationalToken();

  /**
   * The pattern also matches "", so an empty string counts as a number; "-1" and "1.5" do not.
   */
  public static boolean isNumber(String str) {
    Pattern pattern = Pattern.compile("[0-9]*");
    Matcher isNum = pattern.matcher(str);
    return isNum.matches();
  }

  /**
   * A "table.column" reference: it holds a dot and is neither a number such as 1.5 or -.5 nor a
   * string literal such as 'a.b'.
   */
  public static boolean isTableColumn(String str) {
    return str.contains(".") && !str.matches("^([+-]?\\d*\\.?\\d*)$") && !str.startsWith("'")
        && !str.startsWith("\"");
  }

  /**
   * Children come before their parent: "=" over TOK_TABLE_OR_COL(x) and 5 gives [x,
   * TOK_TABLE_OR_COL, 5, =].
   */
  public static void getPostOrderTree(Tree node, List<String> treeList)
  {
    if (node != null) {
      for (int i = 0; i < node.getChildCount(); i++) {
        getPostOrderTree(node.getChild(i), treeList);
      }
      treeList.add(node.getText());
    }
  }

  /**
   * Needs two or more entries. True when the list ends in TOK_SELEXPR and the entry before it is
   * not a function, operator, column marker, TOK_ALLCOLREF, ".", digit string or quoted literal.
   * That entry is then taken as a trailing alias, which getColumnXpr drops.
   */
  private static boolean isSelectExpression(List<String> alls)
  {
    boolean result = false;
    String lastValue = alls.get(alls.size() - 1).trim().toUpperCase();
    String previousValue = alls.get(alls.size() - 2).trim().toUpperCase();
    if ((lastValue.equals("TOK_SELEXPR")) && 
      (!ResolveSymbolConstant.getFunctionToken().contains(previousValue)) && 
      (!previousValue.equals("TOK_TABLE_OR_COL")) && 
      (!ResolveSymbolConstant.getOperatorToken().contains(previousValue)) && 
      (!previousValue.equals("TOK_ALLCOLREF")) && 
      (!previousValue.equals(".")) && 
      (!ValidateRegExpression.isNumber(previousValue)) && (!previousValue.substring(0, 1).equals("'")))
    {
      result = true;
    }
    return result;
  }

  /**
   * A t.c reference reads [t, TOK_TABLE_OR_COL, c, "."], so a "." two places on marks t as a table
   * part.
   */
  private static boolean isQualifiedReference(List<String> array, int i) {
    return (i + 2 <= array.size() - 1) && (array.get(i + 2).equals("."));
  }

  /**
   * An empty replaces drops the element; a pos outside the list yields an unchanged copy.
   */
  private static List<String> replaceAt(List<String> source, int pos, List<String> replaces)
  {
    List arrNew = new ArrayList();
    for (int i = 0; i < source.size(); i++) {
      if (i == pos) {
        for (int k = 0; k < replaces.size(); k++)
          arrNew.add(replaces.get(k));
      } else {
        arrNew.add(source.get(i));
      }
    }
    return arrNew;
  }

  /**
   * Works on a copy of alls. With one table emp, [x, TOK_TABLE_OR_COL, 5, =, TOK_WHERE, root]
   * becomes [emp.x, 5, =] when no result column is aliased x.
   */
  public static List<String> getColumnXpr(List<String> alls, CriteriaBean criteriaBean)
  {
    String columnName = "";
    List allsNew = new ArrayList(alls);
    String currentValue = ((String)allsNew.get(allsNew.size() - 1)).trim().toUpperCase();
    List columnNameList = new ArrayList();
    boolean isSelColumn = false;
    if (isSelectExpression(allsNew)) {
      allsNew.remove(allsNew.size() - 2);
    }if (currentValue.equals("TOK_SELEXPR")) {
      isSelColumn = true;
      allsNew.remove(allsNew.size() - 1);
    } else if (currentValue.equals("ROOT")) {
      allsNew.remove(allsNew.size() - 1);
      allsNew.remove(allsNew.size() - 1);
    }
    for (int i = 0; i < allsNew.size(); i++) {
      currentValue = (String)allsNew.get(i);
      if (currentValue.trim().toUpperCase().equals("TOK_TABLE_OR_COL")) {
        // A bare name takes a select alias's column tokens, or else the table prefix, but the
        // prefix is added only when the criteria hold exactly one table.
        if (!isQualifiedReference(allsNew, i))
          if (!isSelColumn) {
            List resultColumn = findColumnByAlias(criteriaBean.getResultColumns(), allsNew, i);
            if (resultColumn != null)
            {
              allsNew = replaceAt(allsNew, i - 1, resultColumn);
              // Keeps i on the marker: one name replaced by three tokens shifts the marker from i
              // to i+2.
              i += resultColumn.size() - 1;
            } else if (criteriaBean.getTableName().size() == 1) {
              allsNew.set(i - 1, criteriaBean.getTableName().get(0).getTableName() + "." + (String)allsNew.get(i - 1));
            }
          }
          else if (criteriaBean.getTableName().size() == 1) {
            allsNew.set(i - 1, criteriaBean.getTableName().get(0).getTableName() + "." + (String)allsNew.get(i - 1));
          }
        // i-- revisits the entry that slid into position i; a qualified reference is left as [t,
        // c, "."].
        allsNew.remove(i);
        i--;
        columnName = (String)allsNew.get(i);
      } else if (currentValue.trim().toUpperCase().equals(".")) {
        int pos1 = i - 1;
        int pos2 = i - 2;
        String tableName = (String)allsNew.get(pos2);
        String findTableName = getTableNameWithTableAlias(criteriaBean.getTableName(), tableName);
        if (findTableName != null) {
          tableName = findTableName;
        }
        columnName = tableName + "." + (String)allsNew.get(pos1);
        allsNew.remove(pos2);
        allsNew.remove(pos2);
        i -= 2;
        allsNew.set(pos2, columnName);
      }
      else if (ResolveSymbolConstant.getKeyWordNullToken().contains(currentValue.trim().toUpperCase())) {
        allsNew.set(i, currentValue.trim().toUpperCase().equals("ISNOTNULL") ? "TOK_ISNOTNULL" : "TOK_ISNULL");
      } else if (currentValue.equals("TOK_ALLCOLREF")) {
        allsNew.set(i, "*");
      }
    }
    return allsNew;
  }

  /**
   * The loop does not stop early, so the last matching alias wins; null when none matches.
   */
  public static String getTableNameWithTableAlias(List<TableBean> tables, String tableAlias)
  {
    String ret = null;
    for (TableBean table : tables) {
      if (table.getTableAlias().equals(tableAlias)) {
        ret = table.getTableName();
      }
    }
    return ret;
  }

  /**
   * Returns the first result column whose trimmed alias equals the name at i-1, or null when none
   * does or the next token is a function token.
   */
  private static List<String> findColumnByAlias(List<ColumnBean> columns, List<String> all, int i)
  {
    String columnAlias = all.get(i - 1);
    String nextValue = "";
    if (i + 1 <= all.size() - 1) {
      nextValue = all.get(i + 1);
    }
    if (ResolveSymbolConstant.getFunctionToken().contains(nextValue)) {
      return null;
    }
    for (ColumnBean column : columns) {
      if ((column.getAliasName() != null) && (column.getAliasName().trim().equals(columnAlias))) {
        return column.getColumnName();
      }
    }
    return null;
  }

  /**
   * The input tree is only read; simplifyTree rewrites the copy in place.
   */
  public TreeNode<String> getReplaceTree(Tree tree)
  {
    TreeNode rootNode = new TreeNode("root");
    buildNodeTree(tree, rootNode);
    simplifyTree(rootNode);

    return rootNode;
  }

  /**
   * The list ends with the tree's top token and "root", which getColumnXpr strips.
   */
  public void getWhereConditionPostOrderTree(Tree node, List<String> treeList) {
    TreeNode root = getReplaceTree(node);
    getTreeNodePostOrder(root, treeList);
  }

  private void buildNodeTree(Tree cNode, TreeNode<String> pNode) {
    if (cNode != null) {
      TreeNode child = pNode.addChild(cNode.getText());
      for (int i = 0; i < cNode.getChildCount(); i++)
        buildNodeTree(cNode.getChild(i), child);
    }
  }

  private void printTree(TreeNode<String> node)
  {
    if (node != null) {
      for (int i = 0; i < node.getChild().size(); i++) {
        printTree(node.getChild(i));
      }
      System.out.println(node.getData());
    }
  }

  /**
   * NOT is omitted because simplifyTree has already negated its operands.
   */
  public void getTreeNodePostOrder(TreeNode<String> node, List<String> treeList) {
    if (node != null) {
      for (int i = 0; i < node.getChild().size(); i++) {
        getTreeNodePostOrder(node.getChild(i), treeList);
      }
      if (!node.getData().trim().toUpperCase().equals("NOT")) {
        treeList.add(node.getData());
      }
    }
  }

  private void simplifyTree(TreeNode<String> node)
  {
    if (node != null) {
      // Children go first, so an inner NOT is applied before an outer one, and the outer one
      // reaches the inner operand through negateCondition's NOT case, undoing it.
      for (int i = 0; i < node.getChild().size(); i++) {
        simplifyTree(node.getChild(i));
      }
      if (node.getData().toUpperCase().equals("NOT")) {
        for (int i = 0; i < node.getChild().size(); i++)
        {
          negateCondition(node.getChild(i));
        }
      }

      // fold a unary sign into its operand
      String nodeValue = node.getData();
      // For example, "-" over "5" becomes a single leaf "-5"; a sign over a column or expression stays.
      if (((nodeValue.equals("+")) || (nodeValue.equals("-"))) && (node.getChild().size() == 1)
          && (node.getChild(0).getChild().size() == 0)) {
        // Binary + and - have two children, so a - b is untouched.
        String realValue = node.getChild(0).getData();

        node.removeAllChild();
        node.setData(node.getData() + realValue);
      }
    }
  }

  /**
   * Negates in place: relational operators take their complement, LIKE forms and null tests
   * toggle, and AND/OR flip with each operand negated in turn (De Morgan). Unmatched tokens, such
   * as a bare column, stay as they are.
   */
  private void negateCondition(TreeNode<String> node)
  {
    String token = node.getData().toUpperCase();
    if (token.equals("NOT")) {
      negateCondition(node.getChild(0));
    } else if (this.relationalTokens.contains(token)) {
      negateRelational(node);
    } else if (token.equals("LIKE")) {
      node.setData("NOTLIKE");
    } else if (token.equals("RLIKE")) {
      node.setData("NOTRLIKE");
    } else if (token.equals("REGEXP")) {
      node.setData("NOTREGEXP");
    } else if (token.equals("NOTLIKE")) {
      node.setData("LIKE");
    } else if (token.equals("NOTRLIKE")) {
      node.setData("RLIKE");
    } else if (token.equals("NOTREGEXP")) {
      node.setData("REGEXP");
    } else if (token.equals("TOK_FUNCTION")) {
      String funcToken = node.getChild(0).getData().toUpperCase();
      // the function forms isnull(x) and isnotnull(x) too
      if (funcToken.equals("TOK_ISNULL") || funcToken.equals("ISNULL"))
        node.getChild(0).setData("TOK_ISNOTNULL");
      else if (funcToken.equals("TOK_ISNOTNULL") || funcToken.equals("ISNOTNULL"))
        node.getChild(0).setData("TOK_ISNULL");
      else if (funcToken.equals("BETWEEN")) {
        // Child 1 is BETWEEN's inversion flag; flipping it gives NOT BETWEEN and back.
        String booleanValue = node.getChild(1).getData();
        if (booleanValue.equals("KW_TRUE"))
          node.getChild(1).setData("KW_FALSE");
        else if (booleanValue.equals("KW_FALSE"))
          node.getChild(1).setData("KW_TRUE"); 
      }
    }
    else if (this.logicalTokens.contains(token)) {
      negateLogical(node);

      for (int i = 0; i < node.getChild().size(); i++)
        negateCondition(node.getChild(i));
    }
  }

  /**
   * Relational tokens outside these six keep their text.
   */
  private void negateRelational(TreeNode<String> node)
  {
    FilterTokenConvert filter = new FilterTokenConvert();
    FilterTokenConvert.RelationalToken relationalToken = filter.toRelationalToken(node.getData());
    switch (relationalToken) {
    case EQUAL:
      node.setData("!=");
      break;
    case NOT_EQUAL:
      node.setData("=");
      break;
    case GREATER:
      node.setData("<=");
      break;
    case GREATER_OR_EQUAL:
      node.setData("<");
      break;
    case LESS:
      node.setData(">=");
      break;
    case LESS_OR_EQUAL:
      node.setData(">");
    }
  }

  /**
   * Logical tokens other than AND and OR keep their text.
   */
  private void negateLogical(TreeNode<String> node)
  {
    FilterTokenConvert filter = new FilterTokenConvert();
    FilterTokenConvert.LogicalToken logicalToken = filter.toLogicalToken(node.getData());
    switch (logicalToken) {
    case AND:
      node.setData("OR");
      break;
    case OR:
      node.setData("AND");
    }
  }
}
