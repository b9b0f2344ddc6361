/*
 * Gender identities a person can hold or seek, each with a Portuguese display label; serialization
 * uses the constant name, not the label.
 */
package br.com.pelnemex.trancentrar.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class GenderIdentity(val label: String) {
    TRANS_WOMAN("Mulher trans"),
    TRANS_MAN("Homem trans"),
    TRANSFEMININE("Transfeminino"),
    TRANSMASCULINE("Transmasculino"),
    TRAVESTI("Travesti"),
    NON_BINARY("Pessoa não-binária"),
    GENDERFLUID("Gênero fluido"),
    AGENDER("Agênero"),
    OTHER("Outra identidade trans"),
}
