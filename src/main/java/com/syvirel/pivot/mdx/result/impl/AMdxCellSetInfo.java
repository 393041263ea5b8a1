package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IGenericMdxResultInfo;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Convenience class for implementing {@link IGenericMdxResultInfo} based on a {@link MdxCellSet}.
 *
 * @param <C> The type of cell properties
 * @param <M> The type of member properties
 *
 */
public abstract class AMdxCellSetInfo<C,M> implements IGenericMdxResultInfo<C, M> {

    /**
     * A list of mandatory member properties.
     */
    public static final List<String> MANDATORY_MEMBER_PROPERTIES =
        Collections.unmodifiableList(
            Arrays.asList(
                "MEMBER_UNIQUE_NAME",
                "MEMBER_CAPTION",
                "LEVEL_UNIQUE_NAME",
                "LEVEL_NUMBER",
                "DISPLAY_INFO"
                ));

    /**
     * The number of axes in the result,
     * including the slicer axis, if not <code>null</code>.
     */
    protected final int axisCount;
    /**
     * The (virtual) index of the slicer axis,
     * which is the same as the number of axes if not <code>null</code>.
     */
    protected final int slicerAxisIndex;
    /**
     * The slicer axis if there is one, <code>null</code> if not
     */
    protected final IMdxCellSetAxis slicerAxis;
    /**
     * The axes, not including the slicer.
     */
    protected final List<? extends IMdxCellSetAxis> axes;

    /**
     * {@link MdxCellSet#getCube()}
     */
    protected final String cubeName;
    /**
     * {@link MdxCellSet#getCellProperties()}
     */
    protected final List<C> cellProperties;

    /**
     * Converted member properties keyed by hierarchy ordinal and filled once in the constructor.
     * For each hierarchy, the additional intrinsic properties come first, then those requested on
     * its axis.
     */
    protected final TIntObjectHashMap<List<M>> mergedMemberPropsPerHierarchy;

    /**
     * Deduplicated in first-seen order; never null, and empty when none were given.
     */
    protected final List<String> additionalIntrinsicMemberProperties;

    /**
     * Constructor.
     *
     * @param cellSet The cellset to extract all relevant information about the dimensionality
     * @param additionalIntrinsicMemberProperties The intrisic {@link IMdxMemberProperty member properties} to add to all returned members, in addition
     * to {@link IMdxMember#getMemberProperties() the ones the members may already have}.
     */
    public AMdxCellSetInfo(MdxCellSet cellSet, List<String> additionalIntrinsicMemberProperties) {
        // Pulls every piece from the cell set so both constructors share one path.
        this(
            cellSet.getCube(),
            cellSet.getAxes(),
            cellSet.getSlicerAxis(),
            cellSet.getCellProperties(),
            cellSet.getStatement(),
            additionalIntrinsicMemberProperties
            );

    }
    
    /**
     * Protected constructor for additional flexibility.
     *
     * @param cubeName
     * @param axes 
     * @param slicerAxis
     * @param cellProperties
     * @param selectStatement
     * @param additionalIntrinsicMemberProperties The intrisic {@link IMdxMemberProperty member properties} to add to all returned members, in addition
     * to {@link IMdxMember#getMemberProperties() the ones the members may already have}.
     */
    protected AMdxCellSetInfo(String cubeName, List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis, IMdxCellProperty[] cellProperties,
            ISelectStatement selectStatement,
            List<String> additionalIntrinsicMemberProperties) {
        this.cubeName = cubeName;

        if(null != additionalIntrinsicMemberProperties) {
            // The LinkedHashSet drops repeated names but keeps first-occurrence order, e.g. [A, B,
            // A] becomes [A, B].
            this.additionalIntrinsicMemberProperties=new ArrayList<>(new LinkedHashSet<>(additionalIntrinsicMemberProperties));
        }else {
            this.additionalIntrinsicMemberProperties=Collections.emptyList();
        }

        this.axes = axes;
        // Non-slicer axes take indices 0..n-1, and the slicer, when present, takes index n. With
        // two axes and a slicer, axisCount is 3 and slicerAxisIndex is 2.
        final int nonSlicingAxisCount = this.axes.size();

        if(slicerAxis!=null) {
            axisCount = nonSlicingAxisCount + 1;
            slicerAxisIndex = nonSlicingAxisCount;
            this.slicerAxis = slicerAxis;
        } else {
            axisCount = nonSlicingAxisCount;
            // -1 never matches a valid index, so getAxis sends every index to axes.
            slicerAxisIndex = -1;
            this.slicerAxis = null;
        }

        if(cellProperties==null) {
            // Kept null rather than empty, so getCellProperties reports the absence as it was
            // given.
            this.cellProperties=null;
        } else {
            this.cellProperties=new ArrayList<>(cellProperties.length);
            for (final IMdxCellProperty p : cellProperties) {
                this.cellProperties.add(convertCellProperty(p));
            }
        }


        this.mergedMemberPropsPerHierarchy=new TIntObjectHashMap<>();
        
        
        // The statement must be non-null; only its axis list and slicer may be absent.
        final ISelectStatement statement=selectStatement;
        
        /* build the list of IAxisSpecification */
        final List<IAxisSpecification> specifications=new LinkedList<>();
        // Statement axes come first, then the slicer, so the position in this list matches the
        // axis index used by getAxis. This assumes the statement declares the same axes, in the
        // same order, as the cell set.
        if (null != statement.getAxes()) {
            specifications.addAll(statement.getAxes());
        }
        if (null != slicerAxis) {
            specifications.add(statement.getSlicerAxis());
        }

        int axisIndex=0;

        /* build the list of IMdxMemberProperty */
        final List<IMdxMemberProperty> additionalMemberProps=new ArrayList<>(this.additionalIntrinsicMemberProperties.size());
        // All names are resolved before any axis is processed, so an unknown name fails with
        // IllegalArgumentException before anything is built.
        for (final String memberProp : this.additionalIntrinsicMemberProperties) {
            final IMdxMemberProperty p = MdxMemberProperties.getProperty(memberProp);
            if(null == p) {
                throw new IllegalArgumentException("Unkown intrinsic member property:"+memberProp);
            }
            additionalMemberProps.add(p);
        }


        for (final IAxisSpecification axisSpecification : specifications) {

            final int nbHier=getHierarchiesCount(axisIndex);
            final IHasDimensionality axisDimensionality=getAxis(axisIndex).getDimensionality();
            /* Initialize the list for the additionnal intrisic member properties */
            for (int hier=0; hier<nbHier;++hier) {
                final int hierarchyOrdinal=axisDimensionality.getHierarchy(hier).getOrdinal();
                final List<M> props=new LinkedList<>();
                // put replaces any list already stored for this ordinal, so when a hierarchy
                // appears on more than one axis, the later axis wins.
                this.mergedMemberPropsPerHierarchy.put(hierarchyOrdinal, props);
                for (final IMdxMemberProperty memberProp : additionalMemberProps) {
                    // Each hierarchy gets its own converted instances, so the per-hierarchy lists
                    // are independent.
                    props.add(convertAdditionalIntrinsicMemberProperty(memberProp));
                }
            }

            /* build the map of merged member props (converted) */
            final List<IMdxMemberProperty> memberProps = axisSpecification.getMemberProperties();
            if (null!=memberProps) {
                for (final IMdxMemberProperty memberProp : memberProps) {
                    final M convertedMemberProp=convertMemberProperty(memberProp);

                    // Scoping order is level, then hierarchy, then dimension, then the whole axis.
                    // The level and hierarchy cases do not check that the hierarchy lies on this
                    // axis.
                    if(memberProp.getLevel()!=null) {
                        final int hierOrdinal = memberProp.getLevel().getHierarchy().getOrdinal();
                        addProperty(hierOrdinal,convertedMemberProp);
                    } else if(memberProp.getHierarchy()!=null) {
                        final int hierarchyOrdinal=memberProp.getHierarchy().getOrdinal();
                        addProperty(hierarchyOrdinal,convertedMemberProp);
                    } else if(memberProp.getDimension()!=null) {
                        final IMdxDimension dim = memberProp.getDimension();
                        // A dimension-scoped property goes only to the dimension's hierarchies
                        // that also appear on this axis; break stops at the first match.
                        for (int i=0; i<dim.getHierarchyCount();++i) {
                            final int hierarchyOrdinal=dim.getHierarchy(i).getOrdinal();
                            // add the property only if it matches an existing hierarchy.
                            for (int hier=0; hier<nbHier;++hier) {
                                final int hierarchyAxisOrdinal=axisDimensionality.getHierarchy(hier).getOrdinal();
                                if(hierarchyAxisOrdinal==hierarchyOrdinal) {
                                    addProperty(hierarchyOrdinal,convertedMemberProp);
                                    break;
                                }
                            }
                        }
                    } else {
                        //affected to all hierarchies on This axis.
                        for (int hier=0; hier<nbHier;++hier) {
                            final int hierarchyOrdinal=axisDimensionality.getHierarchy(hier).getOrdinal();
                            addProperty(hierarchyOrdinal,convertedMemberProp);
                        }
                    }
                }
            }
            axisIndex++;
        }
    }

    /**
     * Adds the property unless an equal one is already present, so a property reached through
     * several scopes is listed once.
     */
    protected void addProperty(final int hierarchyOrdinal,final M convertedMemberProp) {
        List<M> props=this.mergedMemberPropsPerHierarchy.get(hierarchyOrdinal);
        if(null==props) {
            props=new LinkedList<>();
        }
        if(!props.contains(convertedMemberProp)) {
            props.add(convertedMemberProp);
        }
    }

    public String getCubeName() {
        return cubeName;
    }

    public int getAxesCount() {
        return axisCount;
    }

    public IMdxCellSetAxis getAxis(final int axis) {
        // Index slicerAxisIndex returns the slicer; any other index goes to axes.
        return axis==slicerAxisIndex ? slicerAxis : axes.get(axis);
    }

    /**
     * Translates the axis names used in the {@link MdxCellSet} to the ones expected by XMLA:
     * <dl>
     * <dt><b>{@link IAxisName#SLICER SlicerAxis}</b></dt>
     * <dd>used <code>SlicerAxis</code> for the slicer</dd>
     * <dt><b>{@link IAxisName#ROWS Rows}</b></dt>
     * <dd>used <code>Axis1</code> for rows</dd>
     * <dt><b>{@link IAxisName#COLUMNS Columns}</b></dt>
     * <dd>used <code>Axis0</code> for columns</dd>
     * </dl>
     * The default case is: {@link IAxisName#getName()}.
     */
    public static final String xmlaTranslate(final IAxisName axisName) {
        // Comparison is by identity, so only these constant instances are translated; e.g. COLUMNS
        // gives "Axis0" and ROWS gives "Axis1".
        if (axisName==IAxisName.SLICER) {
            return "SlicerAxis";
        }
        if (axisName==IAxisName.ROWS) {
            return "Axis1";
        }
        if (axisName==IAxisName.COLUMNS) {
            return "Axis0";
        }
        return axisName.getName();
    }

    public String getAxisName(final int axis) {
        return xmlaTranslate(getAxis(axis).getName());
    }

    public int getHierarchiesCount(final int axis) {
        return getAxis(axis).getDimensionality().getHierarchyCount();
    }

    public String getHierarchyUniqueName(final int axis, final int hierarchy) {
        return MdxUtil.hierarchyUniqueName(getAxis(axis).getDimensionality().getHierarchy(hierarchy));
    }

    public List<M> getMemberProperties(final int axis, final int hierarchy) {

        // Looks up by hierarchy ordinal, not by position. Returns the stored list itself, or null
        // when the ordinal has no entry.
        final int hierarchyOrdinal=getAxis(axis).getDimensionality().getHierarchy(hierarchy).getOrdinal();

        return this.mergedMemberPropsPerHierarchy.get(hierarchyOrdinal);
    }

    public List<String> getAdditionalIntrinsicMemberProperties() {
        return this.additionalIntrinsicMemberProperties;
    }

    public List<C> getCellProperties() {
        return cellProperties;
    }

    /**
     * @param property
     * @return The converted member property
     */
    protected abstract M convertMemberProperty(IMdxMemberProperty property);

    /**
     * @param property
     * @return The converted additional intrinsic member property
     */
    protected abstract M convertAdditionalIntrinsicMemberProperty(IMdxMemberProperty property);

    /**
     * @param property
     * @return The converted cell property
     */
    protected abstract C convertCellProperty(IMdxCellProperty property);

}
