/*
 * Models a calculated member: either one built from an MDX formula specification, or an orphan
 * given only a name, whose specification wraps a null literal under a quoted identifier derived
 * from its hierarchy or parent chain. The name always comes from, or also forms, the last
 * identifier part, and the specification's property definitions are indexed so caption and
 * description can be read as literal strings. The hash is cached at construction, and
 * afterSpecificationModified must be called whenever the specification's property definitions
 * change so the index is rebuilt.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.FormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.Identifier;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Default implementation of {@link IMdxFormulaMember}
 *
 */
public class MdxFormulaMember extends AMdxFixedMember<IMdxFixedMember> implements IMdxFormulaMember {
	
	protected final String name;
	protected final IFormulaSpecification formulaSpecification;
	protected final int hashcode;
	/**
	 * Null only for orphans made with a parent, in which case every property lookup returns null.
	 */
	protected final MdxCube.ExpressionIndex propertyIndex;
	/**
	 * Starts true; the parent-plus-name orphan constructor never assigns it, so such orphans keep
	 * true until setCompanion changes it.
	 */
	protected boolean aggressiveEval = true;
	protected IMdxPivotMember companion;
	protected final boolean forOrphans;
      
	/**
	 * Construct a new {@link MdxFormulaMember} from an existing
	 * {@link IFormulaSpecification} definition.
	 * @param hierarchy an {@link IMdxHierarchy} to place the calculated member on
	 * @param formulaSpecification the {@link IFormulaSpecification}
	 * @param aggressiveEvaluation the aggressive evaluation flag
	 */
	public MdxFormulaMember(IMdxHierarchy hierarchy, IFormulaSpecification formulaSpecification, boolean aggressiveEvaluation) {
		this(hierarchy, formulaSpecification, aggressiveEvaluation, false);
	}

	/**
	 * Construct a new {@link MdxFormulaMember} from an existing
	 * {@link IFormulaSpecification} definition.
	 * @param parent an {@link IMdxFixedMember} to place the calculated member on
	 * @param formulaSpecification the {@link IFormulaSpecification}
	 * @param aggressiveEvaluation the aggressive evaluation flag
	 */
	public MdxFormulaMember(IMdxFixedMember parent, IFormulaSpecification formulaSpecification, boolean aggressiveEvaluation) {
		super(parent);
		this.formulaSpecification = formulaSpecification;
		// The member name is the last part of the formula's compound identifier, so it must agree
		// with how the member is addressed in MDX.
		this.name = this.formulaSpecification.getIdentifier().getLast().getValue();
		this.propertyIndex = new MdxCube.ExpressionIndex(true, this.formulaSpecification.getPropertyDefinitions());
		this.aggressiveEval = aggressiveEvaluation;
		forOrphans = false;
		// Computed last, once all other fields are assigned; hashCode returns this cached value
		// rather than recomputing it.
		this.hashcode = Members.hashcode(this);
	}

	protected MdxFormulaMember(IMdxHierarchy hierarchy, IFormulaSpecification formulaSpecification, boolean aggressiveEvaluation, boolean forOrphans) {
		super(hierarchy);
		this.name = formulaSpecification.getIdentifier().getLast().getValue();
		this.formulaSpecification = formulaSpecification;
		this.propertyIndex = new MdxCube.ExpressionIndex(true, this.formulaSpecification.getPropertyDefinitions());
		this.aggressiveEval = aggressiveEvaluation;
		this.forOrphans = forOrphans;
		this.hashcode = Members.hashcode(this);
	}
	
	/**
	 * Construct a new {@link MdxFormulaMember} as an orphan.
	 * @param hierarchy an {@link IMdxHierarchy} to place the calculated member on
	 * @param name the member name
	 */
	public MdxFormulaMember(IMdxHierarchy hierarchy, String name) {
		// Unlike the parent-plus-name orphan constructor, this path builds a property index from
		// the synthesized specification and passes aggressive evaluation as true.
		this(hierarchy, new FormulaSpecification(IFormulaSpecification.DefinedType.Member, createCId(hierarchy, name), Literal.createNull()), true, true);
	}

	/**
	 * Construct a new {@link MdxFormulaMember} as an orphan.
	 * @param parent an {@link IMdxFixedMember} to place the calculated member on
	 * @param name the member name
	 */
	public MdxFormulaMember(IMdxFixedMember parent, String name) {
		// Assigns fields directly instead of delegating, leaving propertyIndex null and
		// aggressiveEval at its initial true.
		super(parent);
		this.name = name;
		this.formulaSpecification = new FormulaSpecification(IFormulaSpecification.DefinedType.Member, createCId(parent, name), Literal.createNull());
		this.propertyIndex = null;
		this.forOrphans = true;
		this.hashcode = Members.hashcode(this);
	}

	@Override
	public Object getDiscriminator() {
		return this.name;
	}
	
	@Override
	public boolean isCalculated() {
		return true;
	}

	@Override
	public IExpression getExpression() {
		return null != this.formulaSpecification ? this.formulaSpecification.getExpression() : null;
	}
	
	@Override
	public IExpression getCompiledExpression() {
		return null != this.formulaSpecification ? this.formulaSpecification.getCompiledExpression() : null;
	}

	@Override
	public IExpression getProperty(String propertyName) {
		IPair<String, IExpression> propertyPair = null != this.propertyIndex ? this.propertyIndex.find(propertyName) : null;
		return propertyPair != null ? propertyPair.getRight() : null;
	}
	
	@Override
	public IFormulaSpecification getFormulaSpecification() {
		return this.formulaSpecification;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public IMdxPivotMember getCompanion() {
		return this.companion;
	}

	@Override
	public void setCompanion(IMdxPivotMember m) {
		this.companion = m;
		// A companion switches aggressive evaluation on and removing it switches it off, replacing
		// whatever flag the constructor received.
		this.aggressiveEval = null != m;
	}

	@Override
	public String getCaption() {
		String caption = getStringProperty("CAPTION");
		// Falls back to the plain name when no CAPTION property exists or it does not reduce to a
		// literal string.
		return null == caption ? getName() : caption;
	}

	@Override
	public String getDescription() {
		return getStringProperty("DESCRIPTION");
	}

	private String getStringProperty(String property) {
		IExpression caption = getProperty(property);
		if (caption != null) {
			// Only a non-null result of FunctionUtil.asLiteralString is returned; any other
			// expression yields null.
			String captionStr = FunctionUtil.asLiteralString(caption);
			if (captionStr != null) {
				return captionStr;
			}
		}
		return null;
	}

	@Override
	public boolean getAggressiveEvaluation() {
		return this.aggressiveEval;
	}
	
	@Override
	public int hashCode() {
		return this.hashcode;
	}
	
	@Override
	public boolean equals(Object obj) {
		return Members.equals(this, obj);
	}

	@Override
	public void afterSpecificationModified() {
		// Rebuilds the index in place from the current definitions; orphans without an index have
		// nothing to refresh.
		if (null != this.propertyIndex) {
			this.propertyIndex.clear();
			this.propertyIndex.addAll(formulaSpecification.getPropertyDefinitions());
		}
	}
	
	protected boolean isForOrphans() {
		return this.forOrphans;
	}
	
	/**
	 * Builds a three-part path of hierarchy name, first level name and member name, all quoted;
	 * for hierarchy Time with first level Year and name Next it gives [Time].[Year].[Next].
	 */
	static ICompoundIdentifier createCId(IMdxHierarchy hierarchy, String name) {
		List<IIdentifier> identifiers = new ArrayList<>(3); // hierarchy.level.name
		identifiers.add(new Identifier(hierarchy.getName(), IIdentifier.Quoting.QUOTED));
		identifiers.add(new Identifier(hierarchy.getLevel(0).getName(), IIdentifier.Quoting.QUOTED));
		identifiers.add(new Identifier(name, IIdentifier.Quoting.QUOTED));
		return new CompoundIdentifier(identifiers);
	}

	static ICompoundIdentifier createCId(IMdxFixedMember parent, String name) {
		IIdentifier last = new Identifier(name, IIdentifier.Quoting.QUOTED);

		List<IIdentifier> identifiers;
		// A calculated parent already holds a full identifier, so its parts are copied and the new
		// name appended.
		if (parent instanceof MdxFormulaMember) {
			identifiers = new ArrayList<>(parent.getDepth() + 1);
			MdxFormulaMember p = (MdxFormulaMember)parent;
			identifiers.addAll(p.formulaSpecification.getIdentifier().getParts());
			identifiers.add(last);
		} else {
			// Otherwise the path is rebuilt from member names alone, walking up depth ancestors: a
			// depth-2 parent Q1 under Year with name X gives slots 0..2 = [Year].[Q1].[X].
			IIdentifier[] ids = new IIdentifier[parent.getDepth() + 1];
			ids[ids.length - 1] = last;
			// fill the remaining parts with the ancestors' names, keeping the new name last
			for (int i = ids.length - 2; i >= 0; i--) {
				assert null != parent : Arrays.toString(ids);
				ids[i] = new Identifier(parent.getName(), IIdentifier.Quoting.QUOTED);
				parent = parent.getParent();
			}
			// Arrays.asList yields a fixed-size list backed by the array, which is then wrapped as
			// the compound identifier.
			identifiers = Arrays.asList(ids);
		}

		return new CompoundIdentifier(identifiers);
	}}
