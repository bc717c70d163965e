/*
 * Stand-in for the platform's query bean: criteria (filters on typed-value literals joined by
 * logical operators) and paging.
 */
package com.torneno.common.query;

import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class TypedValueQuery {
    private final Criteria criteria;
    private final PagingInfo pagingInfo;

    public TypedValueQuery(Criteria criteria, PagingInfo pagingInfo) {
        this.criteria = criteria;
        this.pagingInfo = pagingInfo;
    }

    /** The criteria, null when the query has no filter. */
    public Criteria getCriteria() {
        return criteria;
    }

    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    public static final class TypedValueBuilder {
        private TypedValueBuilder() {
        }

        /**
         * A field compared with a literal. Operators: =, <>, >, >=, <, <=, in, not in, starts with,
         * ends with, includes (the last three ignore case), is null, not null. Numbers, booleans
         * (1/0) and timestamps (milliseconds) compare by value; other values as text.
         */
        public static final class FilterOpLiteral implements Criteria {
            private final String field;
            private final String operator;
            private final TypedValue literal;

            FilterOpLiteral(String field, String operator, TypedValue literal) {
                this.field = field;
                this.operator = operator.trim().toLowerCase(Locale.ROOT);
                this.literal = literal;
            }

            public static FilterOpLiteral eq(String field, TypedValue literal) {
                return new FilterOpLiteral(field, "=", literal);
            }

            public static FilterOpLiteral in(String field, TypedValue literal) {
                return new FilterOpLiteral(field, "in", literal);
            }

            @Override
            public boolean matches(Function<String, Object> property) {
                Object actual = unwrap(property.apply(field));
                Object expected = literal == null ? null : unwrap(literal.getValue());
                List<Object> expectedItems = expected instanceof Object[]
                        ? Arrays.stream((Object[]) expected).map(FilterOpLiteral::unwrap).toList()
                        : Arrays.asList(expected);
                boolean both = actual != null && expected != null;
                return switch (operator) {
                    case "=" -> same(actual, expected);
                    case "<>", "!=" -> !same(actual, expected);
                    case ">" -> both && compare(actual, expected) > 0;
                    case ">=" -> both && compare(actual, expected) >= 0;
                    case "<" -> both && compare(actual, expected) < 0;
                    case "<=" -> both && compare(actual, expected) <= 0;
                    case "in" -> expectedItems.stream().anyMatch(e -> same(actual, e));
                    case "not in" -> expectedItems.stream().noneMatch(e -> same(actual, e));
                    case "starts with" -> both && text(actual).startsWith(text(expected));
                    case "ends with" -> both && text(actual).endsWith(text(expected));
                    case "includes" -> both && text(actual).contains(text(expected));
                    case "is null" -> actual == null;
                    case "not null" -> actual != null;
                    default -> throw new IllegalArgumentException("Unknown filter operator " + operator);
                };
            }

            private static Object unwrap(Object o) {
                return o instanceof Value ? Devariant.devariant((Value) o).getValue() : o;
            }

            private static boolean same(Object a, Object b) {
                return a == null || b == null ? a == b : compare(a, b) == 0;
            }

            private static int compare(Object a, Object b) {
                Object x = comparable(a);
                Object y = comparable(b);
                return x instanceof BigDecimal && y instanceof BigDecimal ? ((BigDecimal) x).compareTo((BigDecimal) y)
                        : String.valueOf(x).compareTo(String.valueOf(y));
            }

            private static Object comparable(Object o) {
                if (o instanceof Boolean) {
                    return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
                }
                if (o instanceof Date) {
                    return BigDecimal.valueOf(((Date) o).getTime());
                }
                return o instanceof Number ? new BigDecimal(o.toString()) : o;
            }

            private static String text(Object o) {
                return String.valueOf(o).toLowerCase(Locale.ROOT);
            }
        }

        /** All (and) or any (or) of its operands match. */
        public static final class LogicalOp implements Criteria {
            private final boolean and;
            private final List<Criteria> operands;

            LogicalOp(boolean and, List<Criteria> operands) {
                this.and = and;
                this.operands = operands;
            }

            public static LogicalOp and(Criteria... operands) {
                return new LogicalOp(true, Arrays.asList(operands));
            }

            public static LogicalOp or(Criteria... operands) {
                return new LogicalOp(false, Arrays.asList(operands));
            }

            @Override
            public boolean matches(Function<String, Object> property) {
                return and ? operands.stream().allMatch(c -> c.matches(property))
                        : operands.stream().anyMatch(c -> c.matches(property));
            }
        }
    }
}
