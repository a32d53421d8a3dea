@TypeDefs({@TypeDef(name = "preciseDate", typeClass = PreciseDateType.class),
        @TypeDef(name = "utfString", typeClass = UtfStringType.class),
        @TypeDef(name = "utfClobString", typeClass = UtfClobStringType.class)})
package org.dramevel.hibernate;

import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
