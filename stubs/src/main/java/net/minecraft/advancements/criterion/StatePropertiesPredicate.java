// Stand-in for Minecraft's record net.minecraft.advancements.criterion.StatePropertiesPredicate, written for this project.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Block state property matchers: property name → exact value or {min, max} (all strings). */
public record StatePropertiesPredicate(List<PropertyMatcher> properties) {
    public record RangedMatcher(Optional<String> minValue, Optional<String> maxValue) {
        public static final Codec<RangedMatcher> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("min").forGetter(RangedMatcher::minValue),
                Codec.STRING.optionalFieldOf("max").forGetter(RangedMatcher::maxValue)
        ).apply(i, RangedMatcher::new));
    }

    /** An exact string value (Left) or a range (Right). */
    public record PropertyMatcher(String name, com.mojang.datafixers.util.Either<String, RangedMatcher> value) {}

    private static final Codec<com.mojang.datafixers.util.Either<String, RangedMatcher>> VALUE_CODEC =
            Codec.either(Codec.STRING, RangedMatcher.CODEC);
    /**
     * This stub only converts to and from data; Minecraft's version can also test a block or fluid
     * state against these matchers, and this stub has no such method.
     */
    public static final Codec<StatePropertiesPredicate> CODEC = Codec.unboundedMap(Codec.STRING, VALUE_CODEC).xmap(
            map -> {
                List<PropertyMatcher> out = new java.util.ArrayList<>();
                map.forEach((name, value) -> out.add(new PropertyMatcher(name, value)));
                return new StatePropertiesPredicate(out);
            },
            predicate -> {
                Map<String, com.mojang.datafixers.util.Either<String, RangedMatcher>> out = new LinkedHashMap<>();
                for (PropertyMatcher matcher : predicate.properties) out.put(matcher.name(), matcher.value());
                return out;
            });

    public StatePropertiesPredicate {
        properties = List.copyOf(properties);
    }
}
