// Stand-in for the host platform: a result node that stands in the list for another one, set later.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class DelegatingResultNode extends AbstractResultNode {

    private ResultNode delegate;

    public DelegatingResultNode(String name) {
        super(name);
    }

    public ResultNode getDelegate() {
        return delegate;
    }

    public void setDelegate(ResultNode delegate) {
        this.delegate = delegate;
        if (delegate instanceof AbstractResultNode node) {
            node.setOwner(this);
        }
        reposition();
    }

    @Override
    public long maxAvailableTime() {
        return delegate == null ? -1 : delegate.maxAvailableTime();
    }

    @Override
    public Object getValue(long blockId, int level) {
        return delegate == null ? null : delegate.getValue(blockId, level);
    }

    @Override
    public DataTypeClass getDataType() {
        return delegate == null ? DataTypeClass.Integer : delegate.getDataType();
    }

    @Override
    public boolean wasValueInterpolated() {
        return delegate != null && delegate.wasValueInterpolated();
    }

    @Override
    public QualityCode getQuality() {
        return delegate == null ? QualityCode.Bad_NotFound : delegate.getQuality();
    }

    @Override
    public boolean hasMore() {
        return delegate != null && delegate.hasMore();
    }

    @Override
    public void markCompleted(long time) {
        if (delegate != null) {
            delegate.markCompleted(time);
        }
    }
}
