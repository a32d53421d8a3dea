/**
 * Literature, literature sets and sentences draw their ids from one sequence in the PgkbComm
 * schema, which the preview and live schemas share.
 */
@GenericGenerator(name = "lit_sequence", strategy = "sequence",
    parameters = @Parameter(name = "sequence", value = "PgkbComm.lit_seq"))
package org.dramevel.model.lit;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
