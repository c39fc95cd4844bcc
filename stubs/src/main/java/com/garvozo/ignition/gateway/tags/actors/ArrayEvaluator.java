// Stand-in for the host platform: evaluates an array tag's value element by element, each element
// with an evaluator of its own, made and destroyed as the array grows and shrinks.
package com.garvozo.ignition.gateway.tags.actors;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public abstract class ArrayEvaluator<T> {

    protected final List<T> evaluators = new ArrayList<>();

    protected abstract T createEvaluator(int index);

    protected abstract void destroyEvaluator(T evaluator, int index);

    protected abstract void evaluate(T evaluator, int index, QualifiedValue elementValue);

    public int getEvaluatorCount() {
        return evaluators.size();
    }

    protected void forEachEvaluator(BiConsumer<T, Integer> action) {
        for (int i = 0; i < evaluators.size(); i++) {
            action.accept(evaluators.get(i), i);
        }
    }

    /**
     * Each element goes to its evaluator with the array's quality and timestamp; a value that is
     * no array counts as an empty one.
     */
    public void evaluate(QualifiedValue arrayValue) {
        Object array = arrayValue.getValue();
        int length = array != null && array.getClass().isArray() ? Array.getLength(array) : 0;
        while (evaluators.size() > length) {
            int last = evaluators.size() - 1;
            destroyEvaluator(evaluators.remove(last), last);
        }
        while (evaluators.size() < length) {
            evaluators.add(createEvaluator(evaluators.size()));
        }
        for (int i = 0; i < length; i++) {
            evaluate(evaluators.get(i), i,
                new BasicQualifiedValue(Array.get(array, i), arrayValue.getQuality(), arrayValue.getTimestamp()));
        }
    }
}
