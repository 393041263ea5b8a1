package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IWhenClause;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.List;
import java.util.Objects;

/**
 * The standard implementation of {@link ICaseExpression}.
 */
public class CaseExpression extends AExpression implements ICaseExpression {

	/** Expression matched by the WHEN clauses, <code>null</code> for a searched CASE */
	protected final IExpression match;

	/** WHEN clauses, may be <code>null</code> */
	protected final List<IWhenClause> whens;

	/** ELSE expression, may be <code>null</code> */
	protected final IExpression elseExp;

	/**
	 * Constructor.
	 * @param match expression matched by the WHEN clauses, <code>null</code> for a searched CASE
	 * @param whens WHEN clauses, may be <code>null</code>
	 * @param elseExp ELSE expression, may be <code>null</code>
	 */
	public CaseExpression(IExpression match, List<IWhenClause> whens, IExpression elseExp) {
		this.match = match;
		this.whens = whens;
		this.elseExp = elseExp;
	}

	@Override
	public IExpression getMatch() {
		return match;
	}

	@Override
	public List<IWhenClause> getWhens() {
		return whens;
	}

	@Override
	public IExpression getElse() {
		return elseExp;
	}

	@Override
	public Type getType() {
		// Not resolved yet
		return Type.UNDEFINED;
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		return visitor.visit(this);
	}

	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder("CASE");
		// A simple CASE writes its match expression. A searched CASE, with a null match, goes
		// straight to the WHEN clauses, e.g. "CASE WHEN c THEN 1 ELSE 0 END".
		if (null != match) {
			sb.append(' ').append(match.toMdx());
		}
		if (null != whens) {
			for (IWhenClause when : whens) {
				sb.append(' ').append(when.toMdx());
			}
		}
		if (null != elseExp) {
			sb.append(" ELSE ").append(elseExp.toMdx());
		}
		return sb.append(" END").toString();
	}

	@Override
	public int hashCode() {
		// Hashes the WHEN and THEN expressions of each clause, not the clause objects, to match
		// equals, which compares clauses by those expressions.
		int result = Objects.hashCode(match);
		if (null != whens) {
			for (IWhenClause when : whens) {
				result = 31 * result + Objects.hashCode(when.getWhen());
				result = 31 * result + Objects.hashCode(when.getThen());
			}
		}
		return 31 * result + Objects.hashCode(elseExp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof lets a subclass instance be equal to a CaseExpression.
		if (!(obj instanceof CaseExpression)) {
			return false;
		}
		CaseExpression other = (CaseExpression) obj;
		if (!Objects.equals(match, other.match) || !Objects.equals(elseExp, other.elseExp)) {
			return false;
		}
		// A null list equals only another null list. An empty list is not equal to null, though
		// both write the same MDX.
		if (whens == null || other.whens == null) {
			return whens == other.whens;
		}
		if (whens.size() != other.whens.size()) {
			return false;
		}
		// WHEN clauses are compared by their expressions
		for (int i = 0; i < whens.size(); i++) {
			IWhenClause w1 = whens.get(i);
			IWhenClause w2 = other.whens.get(i);
			if (!Objects.equals(w1.getWhen(), w2.getWhen()) || !Objects.equals(w1.getThen(), w2.getThen())) {
				return false;
			}
		}
		return true;
	}

}
