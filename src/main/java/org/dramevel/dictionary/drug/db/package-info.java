/**
 * The generated row keys of the drug dictionary tables come from one sequence in the PDrug schema.
 */
@GenericGenerator(name = "pdrug_sequence", strategy = "sequence",
    parameters = @Parameter(name = "sequence", value = "PDrug.pdrug_seq"))
package org.dramevel.dictionary.drug.db;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
