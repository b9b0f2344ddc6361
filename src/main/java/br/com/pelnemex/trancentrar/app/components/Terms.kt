/*
 * Holds the Portuguese terms text: the space is only for trans people aged 18 or over, the
 * community rules and their sanctions, which personal data is stored and what other people can
 * see, account deletion, and consent to processing that data under LGPD article 11.
 */
package br.com.pelnemex.trancentrar.app.components

/**
 * A raw string, so its line breaks and bullets are kept as written; there is no trimIndent, so any
 * indentation on a continuation line would become part of the text.
 */
public const val TERMS_TEXT: String = """O Trancentrar é um espaço de encontros exclusivo para pessoas trans com 18 anos ou mais.

Regras da comunidade
• Respeite identidades, nomes e pronomes.
• Transfobia, assédio, discurso de ódio, golpes e perfis falsos levam a advertência, suspensão ou banimento.
• Use apenas fotos suas. Nudez não é permitida nas fotos do perfil.
• Denúncias são analisadas pela equipe de moderação. Denunciar também bloqueia a pessoa.

Seus dados
• Guardamos seu email, data de nascimento, sua resposta à pergunta de elegibilidade, seu perfil (incluindo identidade de gênero, que é um dado sensível), suas fotos, uma localização aproximada (cerca de 1 km) e suas mensagens.
• As fotos são reprocessadas para remover metadados, como a localização onde foram tiradas.
• Outras pessoas veem apenas nome, idade, pronomes, identidade, bio, fotos e a distância arredondada. Nunca seu email, sua data de nascimento ou sua posição exata.
• Você pode excluir sua conta a qualquer momento no app; isso apaga seu perfil, fotos, matches e mensagens. Se uma conta for banida, guardamos apenas um código (hash) do email para impedir um novo cadastro.
• Ao aceitar, você consente com o tratamento desses dados, inclusive os sensíveis, para o funcionamento do app (LGPD, art. 11)."""
