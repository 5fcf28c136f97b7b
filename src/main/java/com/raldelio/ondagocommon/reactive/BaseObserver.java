/*
 * Observer whose next, complete and error do nothing, so subclasses override only what they need;
 * it can keep an outer object in a WeakOuter and hand it back through getOuter.
 */
package com.raldelio.ondagocommon.reactive;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.platform.WeakOuter;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

public class BaseObserver<T> implements Observer<T>
{
    private WeakOuter<?> weakOuter;

    public BaseObserver()
    {
        this(null);
    }

    public <OUTER> BaseObserver(OUTER outer)
    {
        if(outer != null) this.weakOuter = new WeakOuter<>(outer);
    }

    protected <OUTER> OUTER getOuter()
    {
        // Returns null when built without an outer; otherwise it casts, unchecked, to whatever
        // type the caller expects.
        return this.weakOuter != null ? UnsafeCastUtils.cast(this.weakOuter.getOuter()) : null;
    }

    @Override
    public void next(T data)
    {

    }

    @Override
    public void complete()
    {

    }

    @Override
    public void error(OndagoError error)
    {

    }

    public void clear()
    {
        if(this.weakOuter != null) this.weakOuter.clear();
    }
}
